package com.altalin.data.media

/** Outcome of one incremental MediaStore query. */
data class MediaQueryResult(
    val items: List<ScannedMedia>,
    /** Becomes the next sync watermark. */
    val newWatermark: Long,
)
