/*
 * Pairs a bucket id with a photo count as a value.
 */
package com.altalin.ui.albums

data class PendingWholeAlbum(val bucketId: Long, val photoCount: Int)
