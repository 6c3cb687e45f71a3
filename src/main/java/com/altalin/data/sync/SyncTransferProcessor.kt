package com.altalin.data.sync

import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.entity.TransferState
import com.altalin.data.local.relation.PendingSyncTransfer
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.transfer.MediaSender
import com.altalin.domain.transfer.OutgoingTransfer
import com.altalin.domain.transfer.SendOutcome
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Inject

/**
 * Drives the send half of one verified peer link: prepares each pending outgoing
 * transfer's payload, hands the whole batch to [MediaSender] in one call, and records
 * the result.
 *
 * Preparation is isolated per transfer: a
 * payload that cannot be assembled fails that transfer alone and never holds up the rest of
 * the batch. The per-transfer `OutgoingTransfer` assembly lives here;
 * [processBatch] is its only caller.
 */
class SyncTransferProcessor @Inject constructor(
    private val mediaTransferDao: MediaTransferDao,
    private val payloadAssembler: SyncPayloadAssembler,
    private val mediaSender: MediaSender,
    private val peerDao: PeerDao,
    private val mediaItemDao: MediaItemDao,
    private val statusRecomputer: SyncStatusRecomputer,
) {
    private companion object {
        const val TAG = "AltaLinSync"
    }

    /**
     * Processes one peer's outgoing batch.
     *
     * @return whether a preparation error or a failed send occurred.
     * Rethrows [CancellationException] rather than treating it as a failure.
     */
    suspend fun processBatch(
        transfers: List<PendingSyncTransfer>,
        logInfo: (String) -> Unit = { DiagnosticsLog.i(TAG, it) },
        logWarn: (String, Throwable?) -> Unit = { m, t -> DiagnosticsLog.w(TAG, m, t) },
        logError: (String, Throwable?) -> Unit = { m, t -> DiagnosticsLog.e(TAG, m, t) },
    ): Boolean {
        // An empty batch touches no DAO and reports no failure.
        if (transfers.isEmpty()) return false
        var anyFailed = false

        val outgoing = ArrayList<Pair<PendingSyncTransfer, OutgoingTransfer>>()
        for (transfer in transfers) {
            // Each transfer is prepared in its own runCatching so one bad payload fails only
            // itself.
            val assembled = runCatching {
                val payload = payloadAssembler.prepare(transfer)
                // The hash is written only when the payload has one, and the DAO call is meant to
                // fill it only where the item has none.
                payload.originalContentHash?.let { hash ->
                    mediaItemDao.setContentHashIfNull(
                        transfer.mediaItemId,
                        hash,
                        Instant.now(),
                    )
                }
                // Reset progress and record the payload size before sending.
                mediaTransferDao.updateProgress(
                    transfer.transferId,
                    bytesSent = 0,
                    totalBytes = payload.totalBytes,
                    updatedAt = Instant.now(),
                )
                transfer.toOutgoingTransfer(payload)
            }
            val error = assembled.exceptionOrNull()
            // runCatching also catches coroutine cancellation, so it is rethrown here; otherwise a
            // cancelled job would mark this transfer FAILED and go on with the batch.
            if (error is CancellationException) throw error

            if (error != null) {
                mediaTransferDao.markState(
                    transfer.transferId,
                    TransferState.FAILED,
                    Instant.now(),
                    error.message,
                )
                logError(
                    "ERROR preparing transfer ${transfer.transferId} " +
                        "(media ${transfer.mediaItemId}) to peer ${transfer.peerId}",
                    error,
                )
                anyFailed = true
                continue
            }
            val out = assembled.getOrNull()
            // A null result is not an exception, so the content hash and progress writes above
            // have already run for a transfer that is now failed without being sent.
            if (out == null) {
                // The peer's key material or the content hash is missing:
                // fail this transfer instead of sending it.
                mediaTransferDao.markState(
                    transfer.transferId,
                    TransferState.FAILED,
                    Instant.now(),
                    "Peer ${transfer.peerId} is not verified",
                )
                anyFailed = true
            } else {
                outgoing.add(transfer to out)
            }
        }
        // Nothing was prepared, so no send is attempted; the result reports only preparation
        // errors.
        if (outgoing.isEmpty()) return anyFailed

        // One call for the whole batch; if it throws, no transfer gets an outcome.
        val sendAttempt = runCatching { mediaSender.sendBatch(outgoing.map { (_, o) -> o }) }
        val sendError = sendAttempt.exceptionOrNull()
        if (sendError is CancellationException) throw sendError
        // If sendBatch throws, the map is empty and every prepared transfer takes the null branch
        // below, carrying the batch error's message.
        val results = sendAttempt.getOrNull() ?: emptyMap()

        for ((transfer, outgoingTransfer) in outgoing) {
            // Outcomes are looked up by the OutgoingTransfer's transferId.
            when (val outcome = results[outgoingTransfer.transferId]) {
                SendOutcome.Acked -> {
                    // One timestamp is shared by the ACKED state, the peer's last-seen time and
                    // the resume call.
                    val now = Instant.now()
                    mediaTransferDao.markState(
                        transfer.transferId,
                        TransferState.ACKED,
                        now,
                        null,
                    )
                    // An ack shows the peer is reachable: refresh its last-seen
                    // time and resume its exhausted transfers.
                    peerDao.touchLastSeen(transfer.peerId, now)
                    // This runs on every ack, so a batch with several acks for the same peer calls
                    // it once per ack.
                    val revived = mediaTransferDao.resumeExhaustedTransfersForPeer(
                        transfer.peerId,
                        TransferRetryPolicy.MAX_ATTEMPTS,
                        now,
                    )
                    if (revived > 0) {
                        logInfo(
                            "Peer ${transfer.peerId} reachable again " +
                                "— resumed $revived exhausted transfer(s)",
                        )
                    }
                    logInfo(
                        "Delivered transfer ${transfer.transferId} " +
                            "(media ${transfer.mediaItemId}) to peer ${transfer.peerId}",
                    )
                }
                is SendOutcome.Declined -> {
                    // Declined by the peer: drop the row and recompute the
                    // item's sync status.
                    mediaTransferDao.deleteById(transfer.transferId)
                    // Runs after the delete, so the row is already gone when the status is
                    // recomputed.
                    statusRecomputer.recompute(transfer.mediaItemId)
                    // A decline is logged but does not count as a failure in the return value.
                    logInfo(
                        "Declined transfer ${transfer.transferId} " +
                            "(media ${transfer.mediaItemId}) by peer ${transfer.peerId}: " +
                            "${outcome.reason} — dropping it",
                    )
                }
                is SendOutcome.Failed -> {
                    mediaTransferDao.markState(
                        transfer.transferId,
                        TransferState.FAILED,
                        Instant.now(),
                        if (outcome.transportError) "unreachable" else outcome.reason,
                    )
                    anyFailed = true
                    logWarn(
                        "FAILED transfer ${transfer.transferId} " +
                            "(media ${transfer.mediaItemId}) to peer ${transfer.peerId}: " +
                            "${outcome.reason}",
                        null,
                    )
                }
                // Reached when the batch send threw or the result map has no entry for this id; in
                // the second case sendError is null, so no reason is stored.
                null -> {
                    // No outcome for this transfer: the batch send threw or
                    // reported nothing for it.
                    mediaTransferDao.markState(
                        transfer.transferId,
                        TransferState.FAILED,
                        Instant.now(),
                        sendError?.message,
                    )
                    logWarn(
                        "ERROR sending transfer ${transfer.transferId} " +
                            "(media ${transfer.mediaItemId}) to peer ${transfer.peerId}",
                        sendError,
                    )
                    anyFailed = true
                }
            }
        }
        return anyFailed
    }

    private fun PendingSyncTransfer.toOutgoingTransfer(payload: SyncPayload): OutgoingTransfer? {
        // Returns null when the peer's key material or the content hash is missing.
        val fingerprint = peerFingerprint ?: return null
        val publicKey = peerPublicKey ?: return null
        // The key is read as URL-safe Base64; a malformed value throws IllegalArgumentException,
        // which surfaces as a preparation error and fails only this transfer.
        val publicKeyBytes = Base64.getUrlDecoder().decode(publicKey)
        val contentHash = payload.contentHash ?: return null
        // Arguments are positional; swapping two of the same type still compiles.
        return OutgoingTransfer(
            transferId,
            peerId,
            fingerprint,
            publicKeyBytes,
            albumSyncKey,
            albumName,
            payload.encryptedBlobRef,
            displayName,
            mimeType,
            payload.totalBytes,
            contentHash,
            dateTakenUtcMillis,
            width,
            height,
            durationMs,
            payload.assetKind,
            payload.originalContentHash,
            groupSyncKey,
            groupName,
        )
    }
}
