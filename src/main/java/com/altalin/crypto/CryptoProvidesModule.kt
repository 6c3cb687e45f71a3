/*
 * Provides one application-wide LazySodium, a LazySodiumAndroid over SodiumAndroid. The crypto
 * classes cast it to Box.Lazy or Box.Native, so they rely on this concrete type.
 */
package com.altalin.crypto

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object CryptoProvidesModule {

    @Provides
    @Singleton
    fun provideLazySodium(): LazySodium = LazySodiumAndroid(SodiumAndroid())
}
