package com.altalin.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.time.Clock
import javax.inject.Singleton

// App-wide providers that belong to no feature module.
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * One Clock shared by every class that stamps or compares times.
     */
    @Provides
    @Singleton
    fun provideClock(): Clock = Clock.systemUTC()
}
