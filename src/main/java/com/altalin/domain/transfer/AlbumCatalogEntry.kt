package com.altalin.domain.transfer

/**
 * An album catalog entry: the album's sync key, its name and when it was last updated.
 */
data class AlbumCatalogEntry(
    val syncKey: String,
    val name: String,
    val updatedAtEpochMillis: Long,
)
