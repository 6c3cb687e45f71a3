package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.altalin.data.local.entity.Album
import com.altalin.data.local.relation.AlbumWithMedia

import java.time.Instant

import kotlinx.coroutines.flow.Flow

@Dao
interface AlbumDao {

    /**
     * REPLACE deletes a conflicting row and inserts the new one, so any column not carried in
     * [album] is not kept from the old row. Returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(album: Album): Long

    @Delete
    suspend fun delete(album: Album)

    @Query("SELECT * FROM albums WHERE id = :albumId")
    suspend fun getById(albumId: Long): Album?

    @Query("SELECT * FROM albums WHERE sync_key = :syncKey")
    suspend fun getBySyncKey(syncKey: String): Album?

    @Query("SELECT * FROM albums WHERE name = :name AND sync_key IS NULL LIMIT 1")
    suspend fun getByNameWithNullSyncKey(name: String): Album?

    /** Persisted shared (non-local-only) albums, newest first, at most [limit]. */
    @Query("SELECT * FROM albums WHERE sync_key IS NOT NULL ORDER BY updated_at DESC LIMIT :limit")
    suspend fun getSharedCatalog(limit: Int): List<Album>

    /** Shared albums that have members — newest first. */
    @Query("SELECT * FROM albums WHERE is_shared_with_family = 1 ORDER BY updated_at DESC")
    fun observeSharedWithFamily(): Flow<List<Album>>

    /**
     * All albums with their media counts, newest first.
     */
    @Transaction
    @Query("""
        SELECT a.*,
               COUNT(amcr.media_item_id) AS media_count
        FROM albums a
        LEFT JOIN album_media_cross_ref amcr ON amcr.album_id = a.id
        GROUP BY a.id
        ORDER BY a.updated_at DESC
    """)
    /**
     * The LEFT JOIN keeps albums with no media, and COUNT on the cross-ref column counts only
     * non-null ids, so an empty album reports 0 rather than 1. There is no isLeft filter here.
     */
    fun observeAllAlbumsWithMedia(): Flow<List<AlbumWithMedia>>

    /** Single album with media count, or null if missing. */
    @Transaction
    @Query("""
        SELECT a.*,
               COUNT(amcr.media_item_id) AS media_count
        FROM albums a
        LEFT JOIN album_media_cross_ref amcr ON amcr.album_id = a.id
        WHERE a.id = :albumId
        GROUP BY a.id
    """)
    /**
     * Emits null for an unknown id, because GROUP BY over zero matching rows yields no row at all.
     */
    fun observeAlbumWithMedia(albumId: Long): Flow<AlbumWithMedia?>

    /** Albums where this device is still an active member (not left). */
    @Query("SELECT * FROM albums WHERE left_at IS NULL ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<Album>>

    /**
     * All albums including left ones.
     */
    @Query("SELECT * FROM albums ORDER BY updated_at DESC")
    fun observeAllIncludingLeft(): Flow<List<Album>>

    /**
     * A missing id matches nothing and the call returns silently.
     */
    @Query("UPDATE albums SET updated_at = :now WHERE id = :albumId")
    suspend fun touchUpdatedAt(albumId: Long, now: Instant)

    /**
     * Rename an album. Bumps lastUpdatedAt so this change wins later last-write-wins merges.
     */
    @Query("UPDATE albums SET name = :name, updated_at = :now WHERE id = :albumId")
    suspend fun updateName(albumId: Long, name: String, now: Instant)

    /**
     * Apply a remote rename unless a newer local edit already landed. Returns the
     * number of rows updated (0 when ignored by LWW).
     */
    @Query(
        "UPDATE albums SET name = :name, updated_at = :updatedAt " +
            "WHERE sync_key = :syncKey AND updated_at <= :updatedAt",
    )
    /**
     * The `<=` lets a tie go to the incoming edit. Example: with local lastUpdatedAt 1000, a
     * remote rename at 1000 applies and one at 999 returns 0. An unknown syncKey also returns 0,
     * which looks the same as a rejected rename.
     */
    suspend fun updateNameIfNewer(syncKey: String, name: String, updatedAt: Instant): Int

    /**
     * Leave a received shared album (device-local tombstone). Does not bump [Album.lastUpdatedAt].
     */
    @Query("UPDATE albums SET left_at = :now WHERE id = :albumId")
    suspend fun markLeft(albumId: Long, now: Instant)
}
