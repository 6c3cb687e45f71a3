/*
 * Connects the pairing code's relay presence interface to the running relay: starting hands off to
 * the presence manager, and waiting collects the relay client's online flow until it first emits
 * true, within a timeout.
 */
package com.altalin.service

import com.altalin.data.relay.RelayClient
import com.altalin.pairing.RelayPresenceController
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/**
 * Production [RelayPresenceController]. `ensureStarted` asks the [RelayPresenceManager] to be running;
 * `awaitOnline` suspends on [RelayClient.online] up to the timeout.
 */
@Singleton
class AndroidRelayPresenceController @Inject constructor(
    private val relayClient: RelayClient,
    private val relayPresenceManager: RelayPresenceManager,
) : RelayPresenceController {

    override fun ensureStarted() {
        relayPresenceManager.ensureRunning()
    }

    override suspend fun awaitOnline(timeoutMs: Long): Boolean {
        // Only TimeoutCancellationException is caught, so running out of time returns false, while
        // cancellation of the calling coroutine still propagates.
        return try {
            withTimeout(timeoutMs) { relayClient.online.first { it } }
            true
        } catch (_: TimeoutCancellationException) {
            false
        }
    }
}
