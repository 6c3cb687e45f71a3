package com.altalin.di

import com.altalin.BuildConfig
import com.altalin.data.relay.ExhaustedPeerFingerprintsProvider
import com.altalin.data.relay.FcmTokenProvider
import com.altalin.data.relay.FcmTokenStore
import com.altalin.data.relay.FirebaseFcmTokenProvider
import com.altalin.data.relay.RelayChannelOpener
import com.altalin.data.relay.RelayConfig
import com.altalin.data.relay.RoomExhaustedPeerFingerprintsProvider
import com.altalin.data.relay.SharedPrefsFcmTokenStore
import com.altalin.data.transfer.LanChannelOpener
import com.altalin.domain.transfer.ChannelOpener
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import javax.inject.Named
import javax.inject.Singleton

// Hilt wiring for the relay/WAN send path: the LAN and relay channel openers,
// the FCM token source and store, the exhausted-fingerprint provider, and the
// relay HTTP client and config.
@Module
@InstallIn(SingletonComponent::class)
abstract class RelayModule {

    @Binds
    @Named("relay")
    abstract fun bindRelayChannelOpener(impl: RelayChannelOpener): ChannelOpener

    @Binds
    @Named("lan")
    abstract fun bindLanChannelOpener(impl: LanChannelOpener): ChannelOpener

    /**
     * These bindings carry no scope of their own, so sharing depends on how the implementation
     * class is scoped.
     */
    @Binds
    abstract fun bindFcmTokenProvider(impl: FirebaseFcmTokenProvider): FcmTokenProvider

    @Binds
    @Singleton
    abstract fun bindFcmTokenStore(impl: SharedPrefsFcmTokenStore): FcmTokenStore

    @Binds
    abstract fun bindExhaustedPeerFingerprintsProvider(
        impl: RoomExhaustedPeerFingerprintsProvider,
    ): ExhaustedPeerFingerprintsProvider

    companion object {
        // Bounded connect timeout for the relay dial.
        private const val RELAY_CONNECT_TIMEOUT_MS = 10_000L

        @Provides
        @Singleton
        fun provideRelayHttpClient(): HttpClient = HttpClient(CIO) {
            install(WebSockets)
            // Only the connect phase is bounded, at 10 s. Request and socket timeouts stay unset,
            // so HttpTimeout never closes a long-lived WebSocket once it is established.
            install(HttpTimeout) { connectTimeoutMillis = RELAY_CONNECT_TIMEOUT_MS }
        }

        // The relay base URL is BuildConfig.RELAY_BASE_URL; the JVM system property
        // `altalin.relay.url`, when set, replaces it (e.g. a relay on this machine:
        // -Daltalin.relay.url=http://127.0.0.1:8080).
        @Provides
        @Singleton
        fun provideRelayConfig(): RelayConfig =
            RelayConfig.fromBaseUrl(System.getProperty("altalin.relay.url", BuildConfig.RELAY_BASE_URL))
    }
}
