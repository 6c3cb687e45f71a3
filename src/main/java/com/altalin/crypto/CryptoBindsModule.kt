/*
 * Hilt binding that supplies EncryptedFileIdentityKeyStore wherever IdentityKeyStore is injected,
 * as a single instance for the application component.
 */
package com.altalin.crypto

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class CryptoBindsModule {
    @Binds
    @Singleton
    abstract fun bindIdentityKeyStore(impl: EncryptedFileIdentityKeyStore): IdentityKeyStore
}
