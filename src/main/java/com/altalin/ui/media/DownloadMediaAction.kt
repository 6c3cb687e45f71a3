/*
 * Saves a gallery item or asks for its full-size original, depending on how much of it is stored
 * locally, then sends one snackbar message describing what happened.
 */
package com.altalin.ui.media

import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.ui.common.SnackbarMessage
import java.time.Instant

internal class DownloadMediaAction(
    private val item: MediaUiModel,
    private val viewModel: MediaGalleryViewModel,
) {
    suspend fun run() {
        // As an expression with no else, this when covers every availability case with just these
        // two branches.
        val message = when (item.localAvailability) {
            LocalAvailability.FULL_LOCAL -> {
                val outcome = viewModel.mediaDownloader.downloadToPictures(item.contentUri, item.displayName)
                if (outcome.isSuccess) SnackbarMessage.PhotoSaved else SnackbarMessage.PhotoSaveFailed
            }
            LocalAvailability.THUMBNAIL_ONLY -> {
                // One instant from the injected clock stamps both createdAt and updatedAt.
                val now = Instant.now(viewModel.clock)
                val mediaItemId = item.id
                // A result of -1 marks a request already stored for this item, which the next
                // check handles.
                val inserted = viewModel.originalRequestDao.insertOrIgnore(
                    OriginalRequest(mediaItemId = mediaItemId, createdAt = now, updatedAt = now),
                )
                // An existing request was found; queue it again instead
                if (inserted == -1L) viewModel.originalRequestDao.requeue(mediaItemId, now)
                // The fetch is triggered only after the request row is inserted or requeued.
                viewModel.originalFetchTrigger.requestFetch()
                SnackbarMessage.RequestingFullSizePhoto
            }
        }
        viewModel._snackbarMessages.send(message)
    }
}
