package com.altalin.data.relay

import com.altalin.diagnostics.DiagnosticsLog
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Clock
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Maintains a control WebSocket to the relay's presence endpoint. Responsibilities:
 *   1. Authenticate via [RelayAuthenticator].
 *   2. Register the FCM token over the WS on every connect, if one is known.
 *   3. Expose incoming [OpenChannel] signals to the upper (P2P) layer.
 *   4. Query presence of peers with exhausted transfers and expose the updates.
 *
 * Connection attempts are driven by [RelayConnectionLoop].
 */
@Singleton
class RelayClient @Inject constructor(
    private val httpClient: HttpClient,
    private val config: RelayConfig,
    private val authenticator: RelayAuthenticator,
    private val exhaustedPeerFingerprintsProvider: ExhaustedPeerFingerprintsProvider,
    private val clock: Clock,
) {
    private companion object {
        const val TAG = "RelayClient"

        // Throttle presence queries on each reconnect so a flapping connection
        // does not spam the relay.
        val MIN_PRESENCE_QUERY_INTERVAL: Duration = Duration.ofMinutes(5)
    }

    private var lastPresenceQueryAt: Instant? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val loop = RelayConnectionLoop(
        scope = scope,
        connectOnce = ::connectOnce,
    )

    val online: StateFlow<Boolean> get() = loop.online

    /** Latest FCM token synced; re-sent on every (re)connect if non-null. */
    private val fcmToken = MutableStateFlow<String?>(null)

    // A SharedFlow rather than a Channel so that several collectors can observe
    // these signals at the same time. replay = 0 so a signal is only ever seen
    // by subscribers active at the time it arrives.
    private val _openChannelSignals = MutableSharedFlow<OpenChannelSignal>(
        extraBufferCapacity = 16,
    )
    val openChannelSignals: SharedFlow<OpenChannelSignal> = _openChannelSignals.asSharedFlow()

    // Sender-side live-presence updates: the online fingerprints, re-emitted on
    // every relay PRESENCE_STATUS push. Like openChannelSignals this is a
    // SharedFlow so several observers can collect it.
    private val _presenceStatusUpdates = MutableSharedFlow<List<String>>(extraBufferCapacity = 4)
    val presenceStatusUpdates: SharedFlow<List<String>> = _presenceStatusUpdates.asSharedFlow()

    fun start() = loop.start()
    fun stop() = loop.stop()

    /** Records the current FCM token; re-sent on every (re)connect. */
    fun setFcmToken(token: String) {
        // The token is sent only while connecting, so a token set during a live session goes out
        // on the next connect.
        fcmToken.value = token
    }

    private suspend fun connectOnce(handlers: RelayConnectionLoop.Handlers) {
        DiagnosticsLog.i(TAG, "Presence connect attempt starting")
        try {
            httpClient.webSocket(config.presenceUrl) {
                // The reader yields null when the channel is closed or the frame is not text.
                val ok = authenticator.authenticate(
                    { send(Frame.Text(it)) },
                    { (incoming.receiveCatching().getOrNull() as? Frame.Text)?.readText() },
                )
                if (!ok) {
                    DiagnosticsLog.w(TAG, "Presence auth failed or rejected by relay")
                    // The session ends without an exception, so onConnected is never called for
                    // this attempt.
                    return@webSocket
                }
                DiagnosticsLog.i(TAG, "Presence authenticated, connected")
                handlers.onConnected()

                // Register FCM token if already known.
                fcmToken.value?.let { send(Frame.Text(RelayJson.encode(RegisterFcm(it)))) }

                // Re-query presence for peers with exhausted transfers on every
                // reconnect. Throttled to avoid spam on flapping connections.
                queryExhaustedPeerPresence { payload -> send(Frame.Text(payload)) }

                for (frame in incoming) {
                    // Binary and control frames are skipped.
                    val text = (frame as? Frame.Text)?.readText() ?: continue
                    when (val msg = RelayJson.decodeOrNull(text)) {
                        is OpenChannel -> {
                            DiagnosticsLog.i(TAG, "OPEN_CHANNEL signal received for channel=${msg.channelId}")
                            // With no collectors, emit returns at once and the signal is lost. If
                            // a slow collector fills the 16-slot buffer, emit suspends and stalls
                            // this loop, including Pong replies.
                            _openChannelSignals.emit(
                                OpenChannelSignal(msg.channelId, msg.fromFingerprint),
                            )
                        }
                        is PresenceStatus -> _presenceStatusUpdates.emit(msg.online)
                        is Ping -> send(Frame.Text(RelayJson.encode(Pong)))
                        else -> Unit // other / unknown frames ignored
                    }
                }
                DiagnosticsLog.i(TAG, "Presence incoming frame loop ended (socket closed)")
            }
        } catch (e: Exception) {
            DiagnosticsLog.w(TAG, "Presence connect attempt failed: ${e::class.simpleName}: ${e.message}", e)
            // Logged here, then rethrown so the loop still sees the failure.
            throw e // let the loop handle the failed attempt
        }
    }

    /**
     * Sends a QUERY_PRESENCE for every peer with at least one exhausted
     * transfer. Throttled to at most once per [MIN_PRESENCE_QUERY_INTERVAL]
     * so that a flapping connection does not spam the relay.
     */
    private suspend fun queryExhaustedPeerPresence(sendText: suspend (String) -> Unit) {
        val now = Instant.now(clock)
        val last = lastPresenceQueryAt
        // The first query after construction always runs. With a query at 10:00, a reconnect at
        // 10:03 is skipped, and one at exactly 10:05 passes because the comparison is strict.
        if (last != null && Duration.between(last, now) < MIN_PRESENCE_QUERY_INTERVAL) {
            return
        }
        val fingerprints = exhaustedPeerFingerprintsProvider.get()
        if (fingerprints.isEmpty()) return
        // The timestamp is set only after the empty check, so a reconnect with no exhausted peers
        // does not start a throttle window. It is set before sending, so a failed send still
        // counts toward the window.
        lastPresenceQueryAt = now
        DiagnosticsLog.i(TAG, "Querying presence for ${fingerprints.size} peer(s) with exhausted transfers")
        sendText(RelayJson.encode(QueryPresence(fingerprints)))
    }
}
