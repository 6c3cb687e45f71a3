package com.altalin.ui.albums

import com.altalin.data.local.entity.MediaItem
import com.altalin.ui.media.MediaUiModel
import com.altalin.ui.media.toMediaUiModel

/**
 * The photos shown on-device: every item that is not a video, filtered to [filterIds] when
 * that set is given. Pure selection over the already-observed album media — no I/O.
 */
internal fun devicePhotos(
    items: List<MediaItem>,
    filterIds: Set<Long>?,
): List<MediaUiModel> = items
    .filterNot { it.mimeType.startsWith("video/") }
    .filter { filterIds == null || it.mediaStoreId in filterIds }
    .map { it.toMediaUiModel() }
