/*
 * Opens a relay-mediated frame channel to a peer identified by fingerprint. open delegates to
 * openTraced, which runs attempts for one fingerprint one at a time under a mutex and then calls
 * openLocked. openLocked checks a 30-second failure cool-down, dials the WebSocket, and runs
 * openAndAwaitReady under a 70-second timeout. Two concurrent maps hold state shared by all
 * callers: per-fingerprint locks and the time of the last failed attempt, which each completed
 * attempt past the cool-down sets or clears. On success the live session is wrapped in the
 * returned channel; each failure path that opened a socket closes it and returns null.
 */
package com.altalin.data.relay

import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.transfer.ChannelOpener
import com.altalin.pairing.FrameChannel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * [ChannelOpener] that opens a relay-mediated session for a peer fingerprint:
 * dial, authenticate, `Open(fp)`, wait for the relay to send [ChannelAssigned]
 * and then [Ready], then hand the raw socket to [WebSocketFrameChannel].
 */
@Singleton
class RelayChannelOpener @Inject constructor(
    private val httpClient: HttpClient,
    private val config: RelayConfig,
    private val authenticator: RelayAuthenticator,
) : ChannelOpener {

    // Time of the last failed open per fingerprint; further attempts for that
    // fingerprint are skipped until the cool-down window has passed.
    private val recentFailures = ConcurrentHashMap<String, Long>()
    // One lock per fingerprint so opens for the same peer run one at a time.
    private val channelOpenLocks = ConcurrentHashMap<String, Mutex>()

    override suspend fun open(peerFingerprint: String, bypassRecentFailureCache: Boolean): FrameChannel? =
        openTraced(
            peerFingerprint = peerFingerprint,
            bypassRecentFailureCache = bypassRecentFailureCache,
        )

    /**
     * Like [open], with injectable log sinks.
     */
    internal suspend fun openTraced(
        peerFingerprint: String,
        bypassRecentFailureCache: Boolean,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): FrameChannel? {
        // computeIfAbsent gives concurrent callers for the same fingerprint the same Mutex, so the
        // cool-down check and the failure-map update cannot interleave for one peer, while
        // different fingerprints proceed in parallel.
        val perFpLock = channelOpenLocks.computeIfAbsent(peerFingerprint) { Mutex() }
        return perFpLock.withLock {
            openLocked(peerFingerprint, bypassRecentFailureCache, logInfo, logWarn)
        }
    }

    private suspend fun openLocked(
        peerFingerprint: String,
        bypassRecentFailureCache: Boolean,
        logInfo: (String) -> Unit,
        logWarn: (String, Throwable?) -> Unit,
    ): FrameChannel? {
        // Bypassing only skips this check; the outcome is still recorded below. Example: a failure
        // at t=1000 ms and a retry at t=25000 ms gives sinceMs=24000 < 30000, so the attempt is
        // skipped; at t=32000 ms, sinceMs=31000 passes and it dials again.
        if (!bypassRecentFailureCache) {
            val lastFailureAt = recentFailures[peerFingerprint]
            if (lastFailureAt != null) {
                val sinceMs = System.currentTimeMillis() - lastFailureAt
                if (sinceMs < RECENT_FAILURE_SKIP_MS) {
                    logInfo("Skipping relay attempt for fp=$peerFingerprint - failed ${sinceMs}ms ago")
                    return null
                }
            }
        }
        val session = try {
            httpClient.webSocketSession(config.channelUrl)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Exception clause, so a cancelled caller
            // is not recorded as a failed peer.
            throw e
        } catch (e: Exception) {
            logWarn("Relay connect failed for fp=$peerFingerprint: ${e.message}", null)
            recentFailures[peerFingerprint] = System.currentTimeMillis()
            return null
        }
        val channel = try {
            // The timeout covers authentication, Open, ChannelAssigned and Ready together, not the
            // connect above.
            withTimeout(CHANNEL_READY_TIMEOUT_MS) {
                openAndAwaitReady(session, peerFingerprint, logWarn)
            }
        } catch (e: TimeoutCancellationException) {
            // This clause must come before the CancellationException one, since
            // TimeoutCancellationException is a subtype of it. A timeout becomes a null result and
            // so a recorded failure, whereas outer cancellation closes the socket and propagates
            // without touching the failure map.
            logWarn("Relay channel open timed out client-side for fp=$peerFingerprint (server never closed the socket)", null)
            session.closeQuietly()
            null
        } catch (e: CancellationException) {
            session.closeQuietly()
            throw e
        }
        // A null result from the handshake or the timeout starts a new cool-down; success clears
        // any earlier entry so the next open is not skipped.
        if (channel == null) {
            recentFailures[peerFingerprint] = System.currentTimeMillis()
        } else {
            recentFailures.remove(peerFingerprint)
        }
        return channel
    }

    /**
     * Runs the post-connect handshake for one freshly opened WebSocket.
     * Returns the paired [WebSocketFrameChannel] on success, or `null` after
     * closing the socket if any step fails.
     */
    private suspend fun openAndAwaitReady(
        session: DefaultClientWebSocketSession,
        peerFingerprint: String,
        logWarn: (String, Throwable?) -> Unit,
    ): FrameChannel? {
        // An exception thrown during authentication is handled the same way as a rejected
        // authentication.
        val authenticated = try {
            // The authenticator drives the exchange through these callbacks; receiveText yields
            // null when the incoming channel is closed or the next frame is not text.
            authenticator.authenticate(
                sendText = { text -> session.send(Frame.Text(text)) },
                receiveText = {
                    (session.incoming.receiveCatching().getOrNull() as? Frame.Text)?.readText()
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (!authenticated) {
            logWarn("Relay auth failed for fp=$peerFingerprint", null)
            session.closeQuietly()
            return null
        }
        try {
            // The Open request names the target fingerprint; the relay must then answer with
            // ChannelAssigned followed by Ready, in that order.
            session.send(Frame.Text(RelayJson.encode(Open(toFingerprint = peerFingerprint))))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logWarn("Relay Open send failed for fp=$peerFingerprint: ${e.message}", null)
            session.closeQuietly()
            return null
        }
        // The next message read must decode to ChannelAssigned; no message, or any other type,
        // ends the attempt.
        val assigned = session.nextTextMessage()?.let { RelayJson.decodeOrNull(it) }
        if (assigned !is ChannelAssigned) {
            logWarn("Relay did not assign a channel for fp=$peerFingerprint (peer likely offline/unreachable)", null)
            session.closeQuietly()
            return null
        }
        // The message after that must be Ready; the socket is closed before returning null so no
        // half-open session is left behind.
        val ready = session.nextTextMessage()?.let { RelayJson.decodeOrNull(it) }
        if (ready !is Ready) {
            logWarn("Relay channel never reached Ready for fp=$peerFingerprint (peer likely didn't dial in)", null)
            session.closeQuietly()
            return null
        }
        // On success the session stays open and is wrapped, so the returned channel reads and
        // writes over the same socket.
        return WebSocketFrameChannel(KtorWebSocketBinaryChannel(session))
    }

    companion object {
        private const val TAG = "RelayChannelOpener"

        // Budget for the whole post-connect handshake: auth, Open,
        // ChannelAssigned and Ready.
        private const val CHANNEL_READY_TIMEOUT_MS = 70_000L
        /**
         * The default sinks send messages to DiagnosticsLog under TAG; openTraced accepts other
         * lambdas in their place.
         */
        private val DEFAULT_LOG_INFO: (String) -> Unit = { message ->
            DiagnosticsLog.i(TAG, message)
        }
        private val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit = { message, cause ->
            DiagnosticsLog.w(TAG, message, cause)
        }

        // Skip duplicate retries of a known-failed fp for this long.
        private const val RECENT_FAILURE_SKIP_MS = 30_000L
    }
}
