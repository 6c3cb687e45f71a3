/*
 * Binds Analytics to FirebaseAnalyticsLogger as a singleton, so every Analytics injection across
 * the app receives one shared logger.
 */
package com.altalin.di

import com.altalin.analytics.Analytics
import com.altalin.analytics.FirebaseAnalyticsLogger
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class AnalyticsModule {

    @Binds
    @Singleton
    abstract fun bindAnalytics(impl: FirebaseAnalyticsLogger): Analytics
}
