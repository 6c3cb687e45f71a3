package com.altalin.data.media

import com.altalin.data.local.entity.MediaItem
import java.time.Instant

/** Maps a scanned record into a fresh, un-synced [MediaItem]. */
private fun ScannedMedia.toNewMediaItem(now: Instant): MediaItem = MediaItem(
    mediaStoreId = mediaStoreId,
    contentUri = contentUri,
    displayName = displayName,
    mimeType = mimeType,
    sizeBytes = sizeBytes,
    dateTakenUtc = dateTakenUtc,
    width = width,
    height = height,
    durationMs = durationMs,
    indexedAt = now,
    updatedAt = now,
)
