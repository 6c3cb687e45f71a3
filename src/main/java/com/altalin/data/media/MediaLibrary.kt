package com.altalin.data.media

import com.altalin.data.local.entity.MediaItem
import kotlinx.coroutines.flow.Flow

/**
 * Source of truth for the user's media library.
 */
interface MediaLibrary {
    /**
     * Reactive stream of local media items. Emits whenever persisted state changes.
     */
    fun observeMedia(): Flow<List<MediaItem>>

    /**
     * Reconciles media against MediaStore.
     */
    suspend fun refresh()

    /**
     * Resolves one MediaStore row ID into a persisted local media row.
     * Returns null when the media is not available.
     */
    suspend fun resolveByMediaStoreId(mediaStoreId: Long): MediaItem?

    /**
     * Performs a complete rescan of the library.
     */
    suspend fun forceFullRescan()

    /**
     * Enumerates device albums (MediaStore buckets).
     */
    suspend fun getDeviceAlbums(): List<DeviceAlbum>

    /**
     * MediaStore IDs of all media in one device bucket.
     */
    suspend fun getAlbumMediaStoreIds(bucketId: Long): List<Long>

    /**
     * Reactive stream of media that appears in at least one shared tribu album.
     */
    fun observeSharedMedia(): Flow<List<MediaItem>>
}
