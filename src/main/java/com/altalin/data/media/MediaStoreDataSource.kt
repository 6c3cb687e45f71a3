package com.altalin.data.media

/**
 * Reads media metadata from Android MediaStore.
 */
interface MediaStoreDataSource {

    /**
     * Queries MediaStore for changes since [sinceWatermark].
     */
    suspend fun queryDelta(sinceWatermark: Long?): MediaQueryResult

    /** All MediaStore IDs currently present on device, used to prune vanished rows. */
    suspend fun queryAllMediaStoreIds(): Set<Long>

    /** Distinct device albums (buckets). */
    suspend fun queryDeviceAlbums(): List<DeviceAlbum>

    /** MediaStore IDs of the media in one bucket. */
    suspend fun queryMediaStoreIdsInAlbum(bucketId: Long): List<Long>
}
