/*
 * Checks whether a peer can be reached over the LAN and relay channel openers, and clears the
 * peer's cached LAN endpoint. probe runs on the IO dispatcher and tries each opener in turn. It
 * times each attempt, closes any channel it opened, and returns one TransportProbe per transport.
 * forgetLanEndpoint only asks the peer locator to invalidate the fingerprint, then logs it.
 */
package com.altalin.data.debug

import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.debug.DebugPeerActions
import com.altalin.domain.debug.DebugTransport
import com.altalin.domain.debug.TransportProbe
import com.altalin.domain.transfer.ChannelOpener
import com.altalin.domain.transfer.PeerLocator
import com.altalin.pairing.FrameChannel
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of the debug-only peer/transport primitives. Every opener is probed with
 * `bypassRecentFailureCache = true`.
 */
@Singleton
class AndroidDebugPeerActions @Inject constructor(
    @Named("lan") private val lanOpener: ChannelOpener,
    @Named("relay") private val relayOpener: ChannelOpener,
    private val peerLocator: PeerLocator,
) : DebugPeerActions {

    override suspend fun probe(peerFingerprint: String): List<TransportProbe> = withContext(Dispatchers.IO) {
        // The order of this list sets the order of the results: LAN first, then relay. The
        // attempts run one after another, so the relay timing starts only once LAN is done.
        val openers = listOf(DebugTransport.LAN to lanOpener, DebugTransport.RELAY to relayOpener)
        openers.map { (transport, opener) ->
            val startedAtMs = System.currentTimeMillis()
            val channel: FrameChannel? = try {
                // A null return counts as unreachable, the same as a thrown error.
                opener.open(peerFingerprint, bypassRecentFailureCache = true)
            } catch (t: Throwable) {
                // One transport's failure must not prevent probing the other.
                DiagnosticsLog.w(TAG, "probe $transport failed for fp=$peerFingerprint", t)
                null
            }
            // Wall-clock difference: a start of 1000 and an end of 1250 gives elapsedMs 250, and
            // failed attempts are timed too.
            val durationMs = System.currentTimeMillis() - startedAtMs
            // Only reachability is measured: the channel is closed right away and close failures are ignored.
            runCatching { channel?.close() }
            TransportProbe(
                transport = transport,
                reachable = channel != null,
                elapsedMs = durationMs,
            ).also { DiagnosticsLog.i(TAG, "probe fp=$peerFingerprint $transport reachable=${it.reachable} ${durationMs}ms") }
        }
    }

    override suspend fun forgetLanEndpoint(peerFingerprint: String) {
        peerLocator.invalidate(peerFingerprint)
        DiagnosticsLog.i(TAG, "debug: cleared cached LAN endpoint for fp=$peerFingerprint")
    }

    private companion object {
        const val TAG = "AltaLinSync"
    }
}
