package com.altalin.domain.repository

/**
 * Per-album summary: total photo count plus the content URI of the cover
 * photo. [coverContentUri] may be null.
 */
data class AlbumCover(
    val photoCount: Int,
    val coverContentUri: String?,
)
