/*
 * Transfer counts split by progress state, with no item id; stuck defaults to zero.
 */
package com.altalin.data.local.relation

data class MediaTransferCounts(
    val total: Int,
    val done: Int,
    val inProgress: Int,
    val pending: Int,
    val stuck: Int = 0,
)
