/*
 * Reads and writes the rows that link albums to media. Links are added per pair, removed per pair
 * or cleared for a whole album. They are read back as ordered media ids, per-album counts, or the
 * links of albums in given groups.
 */
package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.altalin.data.local.entity.AlbumMediaCrossRef
import com.altalin.data.local.relation.AlbumMediaCount

import kotlinx.coroutines.flow.Flow

@Dao
interface AlbumMediaCrossRefDao {

    /**
     * With IGNORE, re-adding a conflicting link is a no-op. Room then returns -1 instead of a row
     * id, and insertAll returns -1 at each ignored position.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(crossRef: AlbumMediaCrossRef): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(crossRefs: List<AlbumMediaCrossRef>): List<Long>

    @Query("DELETE FROM album_media_cross_ref WHERE album_id = :albumId AND media_item_id = :mediaItemId")
    suspend fun remove(albumId: Long, mediaItemId: Long)

    /**
     * Removes only the links; the album and media rows themselves are left in place.
     */
    @Query("DELETE FROM album_media_cross_ref WHERE album_id = :albumId")
    suspend fun clearAlbum(albumId: Long)

    /**
     * Order comes only from sortIndex, so rows with equal values come back in no guaranteed
     * order.
     */
    @Query("SELECT media_item_id FROM album_media_cross_ref WHERE album_id = :albumId ORDER BY sort_index ASC")
    fun observeMediaIdsForAlbum(albumId: Long): Flow<List<Long>>

    /**
     * Uses the same sort_index ordering as observeMediaIdsForAlbum, but as a one-shot read. An
     * album with no links gives an empty list.
     */
    @Query("SELECT media_item_id FROM album_media_cross_ref WHERE album_id = :albumId ORDER BY sort_index ASC")
    suspend fun getMediaIdsForAlbum(albumId: Long): List<Long>

    @Query("SELECT COUNT(*) FROM album_media_cross_ref WHERE album_id = :albumId")
    suspend fun countInAlbum(albumId: Long): Int

    /** Media count per album in a single query. */
    @Query("SELECT album_id AS albumId, COUNT(media_item_id) AS mediaCount FROM album_media_cross_ref GROUP BY album_id")
    fun observeMediaCountsPerAlbum(): Flow<List<AlbumMediaCount>>

    /** All cross-refs of albums in the given groups, in one query. */
    @Query("SELECT r.* FROM album_media_cross_ref r INNER JOIN albums a ON a.id = r.album_id WHERE a.group_id IN (:groupIds)")
    suspend fun getAllInGroups(groupIds: List<Long>): List<AlbumMediaCrossRef>
}
