package com.altalin.domain.repository

import com.altalin.data.local.entity.Album
import com.altalin.data.local.relation.AlbumWithMedia
import com.altalin.domain.model.ShareResult
import kotlinx.coroutines.flow.Flow

/**
 * Album operations plus the share-into-album action.
 */
interface AlbumRepository {
    /** Every album in the library. */
    fun observeAlbums(): Flow<List<Album>>

    /** A single album with its member media, or null if it doesn't exist. */
    fun observeAlbumWithMedia(albumId: Long): Flow<AlbumWithMedia?>

    /** Total photos + cover URI for the album. */
    fun observeAlbumCover(albumId: Long): Flow<AlbumCover>

    /** Renames [albumId] to [name]. */
    suspend fun renameAlbum(albumId: Long, name: String)

    /**
     * Creates a new album and returns its id. With [groupId] the album belongs
     * to that group.
     */
    suspend fun createAlbum(name: String, groupId: Long? = null): Long

    /**
     * Adds [mediaItemIds] to album [albumId] and shares them as needed.
     */
    suspend fun shareMediaIntoAlbum(albumId: Long, mediaItemIds: List<Long>): ShareResult

    /**
     * Removes [mediaItemIds] from album [albumId].
     */
    suspend fun removeMediaFromAlbum(albumId: Long, mediaItemIds: List<Long>)

    /**
     * Leaves album [albumId].
     */
    suspend fun leaveAlbum(albumId: Long)
}
