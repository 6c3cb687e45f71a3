/*
 * Maps five billing and configuration interfaces onto their Play Billing, SharedPreferences,
 * repository and Firebase Remote Config implementations. Each binding is scoped to the singleton
 * component, so every consumer of an interface shares one instance.
 */
package com.altalin.di

import com.altalin.data.billing.EntitlementStore
import com.altalin.data.billing.PlayBillingGateway
import com.altalin.data.billing.SharedPrefsEntitlementStore
import com.altalin.data.config.FirebaseRemoteConfigGateway
import com.altalin.data.repository.EntitlementRepositoryImpl
import com.altalin.data.repository.FeatureFlagsImpl
import com.altalin.domain.billing.BillingGateway
import com.altalin.domain.config.RemoteConfigGateway
import com.altalin.domain.repository.EntitlementRepository
import com.altalin.domain.repository.FeatureFlags
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class BillingModule {

    /**
     * The scope sits on the interface binding. Code that injects PlayBillingGateway directly gets
     * whatever its own class scope gives, which can be a different object from the one handed out
     * as BillingGateway.
     */
    @Binds
    @Singleton
    abstract fun bindBillingGateway(impl: PlayBillingGateway): BillingGateway

    @Binds
    @Singleton
    abstract fun bindEntitlementStore(impl: SharedPrefsEntitlementStore): EntitlementStore

    @Binds
    @Singleton
    abstract fun bindEntitlementRepository(impl: EntitlementRepositoryImpl): EntitlementRepository

    @Binds
    @Singleton
    abstract fun bindRemoteConfigGateway(impl: FirebaseRemoteConfigGateway): RemoteConfigGateway

    @Binds
    @Singleton
    abstract fun bindFeatureFlags(impl: FeatureFlagsImpl): FeatureFlags
}
