package com.altalin.data.sync

import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.relation.MediaItemAlbumCounts
import com.altalin.data.local.relation.TransferDetail
import com.altalin.domain.sync.SyncTrigger
import kotlinx.coroutines.flow.Flow
import java.time.Clock
import java.time.Instant
import javax.inject.Inject

/**
 * Surfaces transfer failure metadata to the UI layer.
 *
 * @property mediaTransferDao Source for raw per-leg transfer rows.
 */
class TransferFailureReporter @Inject constructor(
    private val mediaTransferDao: MediaTransferDao,
    private val syncTrigger: SyncTrigger,
    private val clock: Clock
) {
    /** Transfer details for a media item, optionally scoped to one album. */
    suspend fun detailsFor(mediaItemId: Long, albumId: Long? = null): List<TransferDetail> =
        if (albumId != null) mediaTransferDao.getDetailsForMediaInAlbum(mediaItemId, albumId)
        else mediaTransferDao.getDetailsForMedia(mediaItemId)

    /**
     * Reset failed attempts for a media item, optionally scoped to one album,
     * and request another sync pass.
     */
    suspend fun retry(mediaItemId: Long, albumId: Long? = null) {
        // A null albumId resets failed attempts across every album of the item; either branch
        // stamps the reset with the injected clock's current time.
        if (albumId != null) mediaTransferDao.retryFailedForMediaInAlbum(
            mediaItemId,
            albumId,
            Instant.now(clock)
        )
        else mediaTransferDao.retryFailedForMedia(mediaItemId, Instant.now(clock))
        // Requested only after the reset call returns, so the next pass sees the reset rows;
        // nothing here waits for that pass to finish.
        syncTrigger.requestSync()
    }

    /** Live aggregate counts for the album-detail screen. */
    fun observeCountsForAlbum(albumId: Long): Flow<List<MediaItemAlbumCounts>> =
        mediaTransferDao.observeCountsForAlbum(
            albumId = albumId,
            // Seven days before now.
            dormantBefore = Instant.now(clock).minusMillis(PeerDormancyPolicy.DORMANT_AFTER_MS),
            maxAttempts = TransferRetryPolicy.MAX_ATTEMPTS
        )
}
