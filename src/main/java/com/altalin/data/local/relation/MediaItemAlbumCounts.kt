/*
 * Counts for one media item, split by progress state; stuck defaults to zero.
 */
package com.altalin.data.local.relation

data class MediaItemAlbumCounts(
    val mediaItemId: Long,
    val total: Int,
    val done: Int,
    val inProgress: Int,
    val pending: Int,
    val stuck: Int = 0,
)
