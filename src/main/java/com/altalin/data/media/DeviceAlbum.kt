package com.altalin.data.media

/**
 * One MediaStore bucket (device folder): its id, display name, how many items it holds and the
 * content URI of its newest item, used as the cover.
 */
data class DeviceAlbum(
    val bucketId: Long,
    val name: String,
    val itemCount: Int,
    val coverUri: String,
)
