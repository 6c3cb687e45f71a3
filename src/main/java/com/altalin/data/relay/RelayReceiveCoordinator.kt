/*
 * Accepts incoming relay channels and runs each one to completion. An open-channel signal is kept
 * only when its sender fingerprint is a known peer or a pairing or invite handler is active. The
 * channel is then dialed as a WebSocket, authenticated, and checked for a `Ready` frame before
 * use. It goes to that handler if one exists, otherwise to media receive, and is closed
 * afterwards. The only shared state is the in-flight counter, which every dispatch raises on entry
 * and lowers on exit.
 */
package com.altalin.data.relay

import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.transfer.MediaFramedLink
import com.altalin.data.transfer.MediaReceiveSession
import com.altalin.data.transfer.PeerLookup
import com.altalin.data.transfer.ReceiveOutcome
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.pairing.FrameChannel
import com.altalin.pairing.FramedTransport
import com.altalin.pairing.InviteSessionHandler
import com.altalin.pairing.PairingSessionRegistry
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.URLBuilder
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Relay-dial URL for the receiver path: the sender's [channelId] is appended to the base channel
 * URL and `role=receiver` marks this end. [baseChannelUrl] itself is not mutated.
 */
fun dialUrl(baseChannelUrl: String, channelId: String): String = URLBuilder(baseChannelUrl).apply {
    // `append` adds values rather than replacing them, so a base URL that already has a
    // `channelId` or `role` ends up with two values for that key.
    parameters.append("channelId", channelId)
    parameters.append("role", "receiver")
}.buildString()

/**
 * Ties [RelayClient.openChannelSignals] to an inbound handshake on a freshly
 * dialed channel WebSocket: each [OpenChannelSignal] dials the channel, wraps
 * it via [WebSocketFrameChannel], then hands it to the currently active
 * [PairingSessionRegistry]/[InviteSessionHandler] handler, or to media
 * receive for a known peer.
 */
@Singleton
class RelayReceiveCoordinator @Inject constructor(
    private val relayClient: RelayClient,
    private val httpClient: HttpClient,
    private val config: RelayConfig,
    private val authenticator: RelayAuthenticator,
    private val receiveSession: MediaReceiveSession,
    private val identity: IdentityKeyManager,
    private val peerLookup: PeerLookup,
    private val pairingSessionRegistry: PairingSessionRegistry,
    private val inviteSessionHandler: InviteSessionHandler,
) {

    // Number of [dispatch] calls currently in progress.
    private val _inFlight = MutableStateFlow(0)
    // The count goes up and down in one try/finally, so it returns to its earlier value on early
    // returns, failures and cancellation alike.
    val inFlight: StateFlow<Int> = _inFlight.asStateFlow()

    /** Fan-in: one coroutine per incoming [OpenChannelSignal], so a
     * long-running receive never blocks the next signal. */
    fun collectSignals(
        scope: CoroutineScope,
        signals: Flow<OpenChannelSignal> = relayClient.openChannelSignals,
        dialChannel: suspend (channelId: String) -> FrameChannel? = ::dialFrameChannel,
        handleMedia: suspend (MediaFramedLink) -> List<ReceiveOutcome> = ::handleMediaLink,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
    ) {
        // Collecting suspends, so it runs in its own coroutine and this method returns at once.
        // Every dispatch is a sibling in the same scope, so cancelling the scope stops the
        // collector and all running dispatches.
        scope.launch {
            signals.collect { signal ->
                scope.launch {
                    dispatch(
                        signal,
                        dialChannel = dialChannel,
                        handleMedia = handleMedia,
                        logWarn = logWarn,
                        logInfo = logInfo,
                    )
                }
            }
        }
    }

    /**
     * Dispatches a channel whose id and sender fingerprint are already known,
     * without waiting for a signal from [RelayClient.openChannelSignals].
     */
    suspend fun dispatchChannel(
        channelId: String,
        fromFingerprint: String,
    ) {
        // This uses the default media handler and loggers. It runs in the caller's coroutine, so
        // the caller suspends until the channel has been handled and closed.
        dispatch(
            signal = OpenChannelSignal(channelId = channelId, fromFingerprint = fromFingerprint),
            dialChannel = ::dialFrameChannel,
        )
    }

    /**
     * One signal's end-to-end dispatch. [dialChannel]/[handleMedia]/
     * [logWarn]/[logInfo] can be supplied by the caller, like
     * [collectSignals]'s own parameters.
     */
    internal suspend fun dispatch(
        signal: OpenChannelSignal,
        dialChannel: suspend (String) -> FrameChannel?,
        handleMedia: suspend (MediaFramedLink) -> List<ReceiveOutcome> = ::handleMediaLink,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
    ) {
        // The count is raised before the peer and handler lookups, so observers see activity while
        // those run too.
        _inFlight.update { it + 1 }
        try {
            val knownPeer = try {
                // A failed lookup counts as an unknown peer. Cancellation is rethrown rather than
                // logged so that it still propagates.
                peerLookup.byFingerprint(signal.fromFingerprint)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logWarn("Peer lookup failed for fp=${signal.fromFingerprint}", e)
                null
            }

            // Without an active pairing session, fall back to the handler of
            // an active invite session, which may accept a fingerprint that
            // is not a known peer yet.
            var pairingHandler = pairingSessionRegistry.current()
            // An active pairing session always wins over an invite session; the invite handler is
            // only asked when there is none.
            if (pairingHandler == null) {
                pairingHandler = try {
                    inviteSessionHandler.handlerIfActive()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logWarn("Invite lookup failed for fp=${signal.fromFingerprint}", e)
                    null
                }
            }
            // An unknown fingerprint is only accepted when a pairing or
            // invite handler is active.
            if (knownPeer == null && pairingHandler == null) {
                logWarn(
                    "Ignoring relay channel=${signal.channelId} from unknown " +
                        "fp=${signal.fromFingerprint} (no active pairing or invite)",
                    null,
                )
                return
            }

            // A dial that throws and one that returns null both end as a null channel and the same
            // early return.
            val channel = try {
                dialChannel(signal.channelId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logWarn("Relay channel dial threw for channel=${signal.channelId}", e)
                null
            }
            if (channel == null) {
                logWarn(
                    "Relay channel dial failed for channel=${signal.channelId} " +
                        "from=${signal.fromFingerprint}",
                    null,
                )
                return
            }

            try {
                // The cases resolve like this. A known peer with no handler goes to media receive.
                // An unknown peer with a handler goes to that handler. A known peer with a handler
                // also goes to the handler, not to media. An unknown peer with no handler was
                // already dropped above.
                if (pairingHandler == null) {
                    val outcome = handleMedia(MediaFramedLink(channel))
                    logInfo("Relay media outcome=$outcome for channel=${signal.channelId}")
                } else {
                    val outcome = pairingHandler(FramedTransport(channel))
                    logInfo("Relay pairing outcome=$outcome for channel=${signal.channelId}")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logWarn("Relay channel handling failed for channel=${signal.channelId}", e)
            } finally {
                // This runs on success, failure and cancellation, and any error from `close` is
                // swallowed so it cannot hide the handling result.
                runCatching { channel.close() }
            }
        } finally {
            // It is paired with the increment at the top and covers both early returns above.
            _inFlight.update { it - 1 }
        }
    }

    // The identity key pair is read afresh for every link and passed to the receive session along
    // with it.
    private suspend fun handleMediaLink(link: MediaFramedLink): List<ReceiveOutcome> =
        receiveSession.handle(link, identity.publicKey(), identity.privateKey())

    private suspend fun dialFrameChannel(channelId: String): FrameChannel? {
        val url = dialUrl(config.channelUrl, channelId)
        // If the connect fails, no session exists, so this returns null without anything to close.
        val session = try {
            httpClient.webSocketSession(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DEFAULT_LOG_WARN("Relay channel connect failed for channelId=$channelId: ${e.message}", null)
            return null
        }
        val authenticated = try {
            // The handshake runs over text frames. `receiveText` yields null when the channel is
            // closed or the next frame is not text.
            authenticator.authenticate(
                sendText = { text -> session.send(Frame.Text(text)) },
                receiveText = { (session.incoming.receiveCatching().getOrNull() as? Frame.Text)?.readText() },
            )
        } catch (e: CancellationException) {
            // The session is closed before the cancellation is rethrown so the socket is not left
            // open. Other exceptions count as a failed authentication and are closed in the branch
            // below.
            session.closeQuietly()
            throw e
        } catch (e: Exception) {
            DEFAULT_LOG_WARN("Relay channel auth threw for channelId=$channelId", e)
            false
        }
        if (!authenticated) {
            DEFAULT_LOG_WARN("Relay channel auth failed for channelId=$channelId", null)
            session.closeQuietly()
            return null
        }

        // Wait for the relay's `Ready` message before treating this as a
        // live channel.
        val readyText = try {
            // Any throwable, including cancellation, closes the session before it propagates.
            session.nextTextMessage()
        } catch (e: Throwable) {
            session.closeQuietly()
            throw e
        }
        val ready = readyText?.let { RelayJson.decodeOrNull(it) }
        // Only a frame that decodes to `Ready` yields a channel. From then on the returned channel
        // owns the session, and its `close` ends it.
        return when (ready) {
            is Ready -> WebSocketFrameChannel(KtorWebSocketBinaryChannel(session))
            else -> {
                // This names what arrived instead of `Ready`. Null text means the socket closed. A
                // frame that decoded, such as `{"type":"ERROR","code":...}`, gives its class name,
                // here `RelayError`. Anything else is reported as undecodable.
                val got = when {
                    readyText == null -> "nothing (socket closed)"
                    else -> ready?.let { it::class.simpleName }
                        ?: "an undecodable frame"
                }
                DEFAULT_LOG_WARN(
                    "Relay channel never reached Ready for channelId=$channelId (got $got)",
                    null,
                )
                session.closeQuietly()
                null
            }
        }
    }

    private companion object {
        const val TAG = "RelayReceiveCoordinator"
        /**
         * Both default loggers write to diagnostics under one tag. The parameters of
         * `collectSignals` and `dispatch` let a caller supply its own.
         */
        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit = { m, t -> DiagnosticsLog.w(TAG, m, t) }
        val DEFAULT_LOG_INFO: (String) -> Unit = { m -> DiagnosticsLog.i(TAG, m) }
    }
}
