/*
 * Waits at most 120 seconds for the pairing result, and always releases the session's handler
 * slot, LAN job and server socket afterwards, whether the wait succeeds, times out or is
 * cancelled.
 */
package com.altalin.pairing

import io.ktor.network.sockets.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * The bounded wait for a paired outcome, with the session-slot and resource
 * teardown guaranteed by [finally] on EVERY exit path.
 */
internal class AwaitHandshakeWithTimeout(
    private val impl: PairingServiceImpl,
    private val registered: Boolean,
    private val handler: suspend (PairingTransport) -> PairingOutcome,
    private val result: CompletableDeferred<PairingOutcome>,
    private val lanJob: Job?,
    private val serverSocket: ServerSocket?,
    private val logWarn: (String, Throwable?) -> Unit,
) {
    suspend fun await(): PairingOutcome = try {
        withTimeout(120_000L) { awaitShowingOutcome(result) }
    } catch (@Suppress("SwallowedException") e: TimeoutCancellationException) {
        logWarn("startShowing: timed out after 120000ms with no successful handshake", null)
        PairingOutcome.Failure(PairingError.TIMEOUT)
    } finally {
        // The handler is cleared only when this session's register call succeeded, so a refused
        // session cannot release another session's handler.
        if (registered) impl.registry.clear(handler)
        lanJob?.cancel()
        runCatching { serverSocket?.close() }
    }

}
