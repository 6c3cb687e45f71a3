package com.altalin.data.relay

import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.sync.TransferRetryPolicy
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.sync.SyncTrigger
import java.time.Clock
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects [RelayClient.presenceStatusUpdates] and, for each fingerprint
 * reported online that belongs to a known peer, marks the peer as seen,
 * resumes its `EXHAUSTED` transfers and backfills any missed ones. A sync
 * is requested once if anything was resumed or backfilled.
 */
@Singleton
class PeerPresenceResumer @Inject constructor(
    private val relayClient: RelayClient,
    private val peerDao: PeerDao,
    private val mediaTransferDao: MediaTransferDao,
    private val pairingRepository: PairingRepository,
    private val syncTrigger: SyncTrigger,
    private val clock: Clock,
) {
    fun start(scope: CoroutineScope) {
        scope.launch {
            // Updates are handled one at a time. An exception thrown from resumeTraced ends this
            // collection, so later presence updates go unhandled.
            relayClient.presenceStatusUpdates.collect { onlineFingerprints ->
                resumeTraced(onlineFingerprints)
            }
        }
    }

    /**
     * [logInfo] receives the diagnostic line for each peer with resumed or
     * backfilled transfers; it defaults to [DiagnosticsLog].
     */
    internal suspend fun resumeTraced(
        onlineFingerprints: List<String>,
        logInfo: (String) -> Unit = { DiagnosticsLog.i(TAG, it) },
    ) {
        // One timestamp per update, so every peer in the batch gets the same last-seen and resume
        // time.
        val now = Instant.now(clock)
        var anyResumed = false
        for (fingerprint in onlineFingerprints) {
            // Fingerprints with no known peer are skipped without touching anything.
            val peer = peerDao.getByFingerprint(fingerprint) ?: continue
            // Last-seen is updated even when nothing is resumed or backfilled.
            peerDao.touchLastSeen(peer.id, now)
            val resumed = mediaTransferDao.resumeExhaustedTransfersForPeer(
                peerDeviceId = peer.id,
                maxRetries = TransferRetryPolicy.MAX_ATTEMPTS,
                now = now,
            )
            val backfilled = pairingRepository.backfillTransfersForPeer(peer.id)
            if (resumed > 0 || backfilled > 0) {
                anyResumed = true
                logInfo(
                    "Peer ${peer.id} confirmed online via relay presence — " +
                        "resumed $resumed exhausted transfer(s), backfilled $backfilled missed one(s)",
                )
            }
        }
        // Sync is requested at most once per update, however many peers resumed. An empty or
        // all-unknown list requests none.
        if (anyResumed) {
            syncTrigger.requestSync()
        }
    }

    private companion object {
        const val TAG = "PeerPresenceResumer"
    }
}
