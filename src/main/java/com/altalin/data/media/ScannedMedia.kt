package com.altalin.data.media

import java.time.Instant

/**
 * A media asset discovered on the device by the scanner.
 */
data class ScannedMedia(
    val mediaStoreId: Long,
    val contentUri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val dateTakenUtc: Instant?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?
)
