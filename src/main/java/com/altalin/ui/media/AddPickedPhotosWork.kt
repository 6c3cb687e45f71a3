package com.altalin.ui.media

import com.altalin.data.media.PickedMediaImporter
import com.altalin.ui.common.SnackbarMessage

/**
 * Imports each picked URI, then replaces the selection with the ones that imported. Reports
 * how many could not be added.
 */
internal class AddPickedPhotosWork(
    private val pickedUris: List<String>,
    private val model: MediaGalleryViewModel,
) {
    suspend fun run() {
        val importedIds =
            pickedUris.mapNotNull { uri -> model.pickedMediaImporter.import(uri) }
        // Replaces the previous selection outright; URIs whose import returned null are left out.
        model._selectedIds.value = importedIds.toSet()

        // For example, 5 picked and 3 imported gives 2 skipped, and no message is shown when all
        // import.
        val skipped = pickedUris.size - importedIds.size
        if (skipped > 0) {
            model._messages.tryEmit(SnackbarMessage.CouldntAddSomePhotos(skipped))
        }
    }
}
