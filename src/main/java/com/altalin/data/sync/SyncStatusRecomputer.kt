package com.altalin.data.sync

import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.entity.SyncStatus
import java.time.Clock
import java.time.Instant
import javax.inject.Inject

/**
 * Recomputes a media item's sync status from its transfer counts and
 * persists the rollup.
 */
class SyncStatusRecomputer @Inject constructor(
    private val mediaItemDao: MediaItemDao,
    private val mediaTransferDao: MediaTransferDao,
    private val clock: Clock,
) {
    /** Recompute and persist the per-media sync_status rollup; return the new status. */
    suspend fun recompute(mediaItemId: Long): SyncStatus {
        // Read once so the stuck cutoff and the stored updatedAt come from the same instant; the
        // injected clock lets callers fix time.
        val now = Instant.now(clock)
        // Seven days before now.
        val stuckBefore = now.minusMillis(PeerDormancyPolicy.DORMANT_AFTER_MS)
        // Same seven-day cutoff and MAX_ATTEMPTS as TransferFailureReporter's album counts, so
        // both classify transfers alike.
        val counts =
            mediaTransferDao.countsForMedia(
                mediaItemId,
                stuckBefore,
                TransferRetryPolicy.MAX_ATTEMPTS,
            )
        val computed = deriveSyncStatus(
            total = counts.total,
            done = counts.done,
            inProgress = counts.inProgress,
            pending = counts.pending,
            stuck = counts.stuck,
        )
        // Always write the rollup, even when the status is unchanged.
        mediaItemDao.updateSyncStatusRollup(
            id = mediaItemId,
            status = computed,
            syncedCount = counts.done,
            syncTotal = counts.total,
            updatedAt = now,
        )
        return computed
    }
}
