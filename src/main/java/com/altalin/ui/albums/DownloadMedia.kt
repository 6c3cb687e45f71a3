package com.altalin.ui.albums

import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.ui.common.SnackbarMessage
import com.altalin.ui.media.MediaUiModel
import java.time.Instant

/** Download one media item to the device's Pictures folder (via the [mediaDownloader]); or
 *  fall back to requesting the full-size original if only the thumbnail is present locally. */
internal suspend fun AlbumDetailViewModel.downloadMedia(item: MediaUiModel) {
    val message = when (item.localAvailability) {
        LocalAvailability.FULL_LOCAL -> {
            val result = mediaDownloader.downloadToPictures(item.contentUri, item.displayName)
            if (result.isSuccess) SnackbarMessage.PhotoSaved else SnackbarMessage.PhotoSaveFailed
        }

        LocalAvailability.THUMBNAIL_ONLY -> {
            // One timestamp feeds both createdAt and updatedAt, and the requeue below uses it
            // too.
            val requestedAt = Instant.now(clock)
            // insertOrIgnore is a no-op if a request already exists; requeue the existing row
            // only in that case (i.e. the new insert returned -1).
            val inserted = originalRequestDao.insertOrIgnore(
                OriginalRequest(
                    mediaItemId = item.id,
                    createdAt = requestedAt,
                    updatedAt = requestedAt,
                ),
            )
            if (inserted == -1L) {
                originalRequestDao.requeue(item.id, requestedAt)
            }
            // Runs for new and requeued rows alike, so an existing request is fetched again.
            originalFetchTrigger.requestFetch()
            SnackbarMessage.RequestingFullSizePhoto
        }
    }
    // Each call sends exactly one snackbar, whichever branch ran.
    _snackbarMessages.send(message)
}
