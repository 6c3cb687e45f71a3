package com.altalin.ui.media

import com.altalin.data.local.entity.MediaItem
import com.altalin.data.local.relation.MediaItemAlbumCounts
import com.altalin.data.sync.deriveSyncStatus

/**
 * Maps a [MediaItem] to a [MediaUiModel] for global media display.
 * Uses rolled-up sync status counts on the item itself.
 */
fun MediaItem.toMediaUiModel(): MediaUiModel = MediaUiModel(
    id = id,
    contentUri = contentUri,
    displayName = displayName,
    status = syncStatusRollup,
    localAvailability = localAvailability,
    isLocalOrigin = isLocalOrigin,
    syncedCount = syncedCount,
    syncTotal = syncTotal,
)

/**
 * Maps a [MediaItem] to a [MediaUiModel] scoped to a specific album.
 * Uses the per-album [MediaItemAlbumCounts] for the sync status within the album.
 */
fun MediaItem.toAlbumScopedMediaUiModel(counts: MediaItemAlbumCounts?): MediaUiModel {
    // A null counts means the item has no counts in this album, so every figure falls back to 0.
    val total = counts?.total ?: 0
    val done = counts?.done ?: 0
    val pending = counts?.pending ?: 0
    val inProgress = counts?.inProgress ?: 0
    val stuck = counts?.stuck ?: 0

    // The counts shown are for this album only, not the item's global rollup.
    return MediaUiModel(
        id = id,
        contentUri = contentUri,
        displayName = displayName,
        status = deriveSyncStatus(total, done, inProgress, pending, stuck),
        localAvailability = localAvailability,
        isLocalOrigin = isLocalOrigin,
        syncedCount = done,
        syncTotal = total,
    )
}
