package com.altalin.data.media

/** Result of streaming an asset through [MediaContentHasher]. */
data class HashedAsset(
    val hex: String,
    val sizeBytes: Long,
)
