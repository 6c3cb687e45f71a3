/*
 * Sends outgoing media transfers to a peer by trying a LAN channel first and then a relay channel,
 * running a MediaSendSession over a MediaFramedLink on each channel that opens. sendBatchTraced
 * keeps a pending list that shrinks after each transport: outcomes other than transport errors are
 * final, while transport failures and timeouts carry the item on to the relay attempt. Each
 * session runs on Dispatchers.IO under a withTimeout deadline, and its link is closed afterwards
 * whatever the result. gossipOnlyTraced follows the same transport order for a gossip-only session
 * and reports whether any attempt succeeded.
 */
package com.altalin.data.transfer

import com.altalin.crypto.IdentityKeyManager
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.transfer.ChannelOpener
import com.altalin.domain.transfer.MediaSender
import com.altalin.domain.transfer.OutgoingTransfer
import com.altalin.domain.transfer.SendOutcome
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@Singleton
class KtorMediaSender @Inject constructor(
    @Named("lan") private val lanOpener: ChannelOpener,
    @Named("relay") private val relayOpener: ChannelOpener,
    private val identity: IdentityKeyManager,
    private val session: MediaSendSession
) : MediaSender {

    override suspend fun sendBatch(requests: List<OutgoingTransfer>): Map<Long, SendOutcome> =
        sendBatchTraced(requests)

    // log* params default to DiagnosticsLog; callers may pass their own hooks.
    internal suspend fun sendBatchTraced(
        requests: List<OutgoingTransfer>,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN
    ): Map<Long, SendOutcome> = withContext(Dispatchers.IO) {
        // Returning early keeps the pending.first() calls below from throwing on an empty list.
        if (requests.isEmpty()) return@withContext emptyMap()
        val result = mutableMapOf<Long, SendOutcome>()
        var pending = requests
        // Holds the latest transport error for each id, so an item that fails on both transports
        // reports the relay's error instead of the generic unreachable outcome.
        val transportFailures = mutableMapOf<Long, SendOutcome.Failed>()
        for (opener in listOf(lanOpener, relayOpener)) {
            if (pending.isEmpty()) break
            // A null channel skips this transport and leaves pending unchanged; the fingerprint
            // and peer public key of the first pending request are used for the whole batch.
            val channel = opener.open(pending.first().peerFingerprint) ?: continue
            val link = MediaFramedLink(channel)
            val peerFp = pending.first().peerFingerprint
            // Per-batch deadline scaled by request count, capped at MAX_SEND_BUDGET_MS.
            val timeoutMs = (SEND_TIMEOUT_MS * pending.size).coerceAtMost(MAX_SEND_BUDGET_MS)
            // For 3 pending items the budget is 3 × 180,000 = 540,000 ms; for 6 items it would be
            // 1,080,000 ms, which is cut to 900,000 ms.
            val sessionStart = System.currentTimeMillis()
            logInfo("Starting wire session with fp=$peerFp for ${pending.size} item(s), budget=${timeoutMs}ms")
            val sent = try {
                withTimeout(timeoutMs) {
                    session.sendBatch(
                        link, identity.publicKey(), identity.privateKey(),
                        pending.first().peerPublicKey, pending,
                        logInfo, logWarn
                    )
                }
            } catch (e: TimeoutCancellationException) {
                val elapsed = System.currentTimeMillis() - sessionStart
                logWarn(
                    "Wire session with fp=$peerFp timed out after ${elapsed}ms " +
                        "(budget was ${timeoutMs}ms for ${pending.size} item(s)) — falling back to next transport",
                    null
                )
                // A timeout marks every pending item as a transport error, so the whole batch is
                // retried on the next transport.
                pending.associate { it.transferId to SendOutcome.Failed("Send timed out", true) }
            } finally {
                // runCatching keeps a failing close from replacing the session's outcomes or the
                // timeout result.
                runCatching { link.close() }
            }
            val nextPending = mutableListOf<OutgoingTransfer>()
            for (r in pending) {
                // getValue throws if the session returned no outcome for an id, so
                // session.sendBatch must return an entry for every pending request.
                val outcome = sent.getValue(r.transferId)
                // Only transport errors are retried on the next transport; other outcomes are final.
                if (outcome is SendOutcome.Failed && outcome.transportError) {
                    transportFailures[r.transferId] = outcome
                    nextPending += r
                } else {
                    result[r.transferId] = outcome
                }
            }
            pending = nextPending
        }
        // Items still pending here either failed on every transport, which keeps their last
        // transport error, or never got a channel at all, which gives them "Peer not reachable".
        for (r in pending) {
            result[r.transferId] = transportFailures[r.transferId]
                ?: SendOutcome.Failed("Peer not reachable", true)
        }
        result
    }

    override suspend fun gossipOnly(peerFingerprint: String, peerPublicKey: ByteArray): Boolean =
        gossipOnlyTraced(peerFingerprint, peerPublicKey)

    internal suspend fun gossipOnlyTraced(
        peerFingerprint: String,
        peerPublicKey: ByteArray,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN
    ): Boolean = withContext(Dispatchers.IO) {
        // Stops at the first session that returns true; the result is false when no channel opened
        // or every attempt failed or timed out.
        for (opener in listOf(lanOpener, relayOpener)) {
            val channel = opener.open(peerFingerprint) ?: continue
            val link = MediaFramedLink(channel)
            val ok = try {
                withTimeout(GOSSIP_TIMEOUT_MS) {
                    session.gossipOnly(
                        link, identity.publicKey(), identity.privateKey(),
                        peerPublicKey, logInfo, logWarn
                    )
                }
            } catch (e: TimeoutCancellationException) {
                logWarn(
                    "Gossip-only session with fp=$peerFingerprint timed out after ${GOSSIP_TIMEOUT_MS}ms",
                    null
                )
                false
            } finally {
                runCatching { link.close() }
            }
            if (ok) return@withContext true
        }
        false
    }

    private companion object {
        const val TAG = "AltaLinSync"

        // Per-item share of a batch's send budget.
        const val SEND_TIMEOUT_MS = 180_000L

        // Upper bound for the send budget of a whole batch.
        const val MAX_SEND_BUDGET_MS = 900_000L

        // Deadline for a gossip-only session.
        const val GOSSIP_TIMEOUT_MS = 60_000L

        // Default logging hooks routed to DiagnosticsLog.
        val DEFAULT_LOG_INFO: (String) -> Unit = { DiagnosticsLog.i(TAG, it) }
        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit = { msg, err ->
            DiagnosticsLog.w(TAG, msg, err)
        }
    }
}
