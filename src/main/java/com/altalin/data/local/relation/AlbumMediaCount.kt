/*
 * Holds one album's id together with a count of its media items.
 */
package com.altalin.data.local.relation

data class AlbumMediaCount(
    val albumId: Long,
    val mediaCount: Int,
)
