/*
 * Checks in parallel whether each distinct requested media item can have its thumbnail generated
 * on this device. It shares only the items that pass into the album through the repository. It
 * then returns the repository's counts with the rejected ids attached as unsupported. A sync is
 * requested only when the repository reports created transfers. Logging goes through two lambdas
 * that default to DiagnosticsLog and are replaced when the secondary constructor is used.
 */
package com.altalin.domain.usecase

import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.media.ThumbnailGenerator
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.model.ShareResult
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.sync.SyncTrigger
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Shares one or many media items into an album. Items this device cannot decode are excluded
 * from the share and reported back in the result's unsupported list.
 */
class ShareMediaIntoAlbumUseCase @Inject constructor(
    private val albumRepository: AlbumRepository,
    private val mediaItemDao: MediaItemDao,
    private val thumbnailGenerator: ThumbnailGenerator,
    private val syncTrigger: SyncTrigger,
) {
    /**
     * These are var so the secondary constructor can overwrite the defaults after delegating to
     * the injected constructor.
     */
    private var logInfo: (String) -> Unit = { DiagnosticsLog.i(TAG, it) }
    private var logWarn: (String, Throwable?) -> Unit = { msg, t -> DiagnosticsLog.w(TAG, msg, t) }

    constructor(
        albumRepository: AlbumRepository,
        mediaItemDao: MediaItemDao,
        thumbnailGenerator: ThumbnailGenerator,
        syncTrigger: SyncTrigger,
        logInfo: (String) -> Unit,
        logWarn: (String, Throwable?) -> Unit,
    ) : this(albumRepository, mediaItemDao, thumbnailGenerator, syncTrigger) {
        this.logInfo = logInfo
        this.logWarn = logWarn
    }

    suspend operator fun invoke(albumId: Long, mediaItemIds: List<Long>): ShareResult {
        val decodability = coroutineScope {
            // distinct() means a duplicated id is checked and shared once, so [5, 5, 7] runs two
            // checks. The coroutineScope returns only after every async check has finished.
            mediaItemIds.distinct()
                .map { id -> async { id to isDecodable(id) } }
                .awaitAll()
        }
        // Both lists keep the order of the distinct ids, so input order carries through to the
        // share and to the result.
        val shareable = decodability.filter { it.second }.map { it.first }
        val unsupported = decodability.filterNot { it.second }.map { it.first }
        if (unsupported.isNotEmpty()) {
            logWarn("isDecodable rejected mediaItemIds=$unsupported, excluded from share", null)
        }

        // With nothing shareable the repository is never called, and the all-zero result leads
        // straight to the no-sync branch.
        val base = if (shareable.isEmpty()) ShareResult(0, 0, 0, 0) else albumRepository.shareMediaIntoAlbum(albumId, shareable)
        logInfo("share albumId=$albumId shareable=${shareable.size} unsupported=${unsupported.size} addedToAlbum=${base.addedToAlbum} transfersCreated=${base.transfersCreated} peersTargeted=${base.peersTargeted}")
        if (base.transfersCreated > 0) {
            syncTrigger.requestSync()
        } else if (shareable.isNotEmpty()) {
            logWarn("share created zero transfers despite $shareable being shareable", null)
        }
        return base.copy(unsupported = unsupported)
    }

    /**
     * `true` only if the item exists and this device can generate its thumbnail, i.e. actually
     * open and decode it.
     */
    internal suspend fun isDecodable(mediaItemId: Long): Boolean {
        // A missing item returns false without logging a warning, unlike a failed thumbnail.
        val item = mediaItemDao.getById(mediaItemId) ?: return false
        // Any exception from generate becomes false, and the error is logged.
        return runCatching { thumbnailGenerator.generate(item.contentUri, item.mimeType) }
            .onFailure { error -> logWarn("isDecodable failed for mediaItemId=$mediaItemId mimeType=${item.mimeType}", error) }
            .isSuccess
    }

    private companion object {
        const val TAG = "ShareMediaIntoAlbumUseCase"
    }
}
