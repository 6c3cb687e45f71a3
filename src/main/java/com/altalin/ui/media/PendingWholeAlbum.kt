package com.altalin.ui.media

/** Bucket id and photo count of an album awaiting a whole-album action. */
data class PendingWholeAlbum(val bucketId: Long, val photoCount: Int)
