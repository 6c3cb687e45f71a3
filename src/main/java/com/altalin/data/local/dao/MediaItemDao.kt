package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.altalin.data.local.entity.MediaItem
import com.altalin.data.local.entity.SyncStatus

import java.time.Instant

import kotlinx.coroutines.flow.Flow

@Dao
interface MediaItemDao {

    /**
     * insert and upsert both use REPLACE: a conflicting row is deleted and reinserted, so columns
     * missing from [item] are lost. Returns the rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: MediaItem): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: MediaItem): Long

    /**
     * Unlike upsert, this returns no rowids.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<MediaItem>)

    @Delete
    suspend fun delete(item: MediaItem)

    @Query("SELECT * FROM media_items WHERE id = :id")
    suspend fun getById(id: Long): MediaItem?

    @Query("SELECT * FROM media_items WHERE mediaStoreId = :mediaStoreId LIMIT 1")
    suspend fun getByMediaStoreId(mediaStoreId: Long): MediaItem?

    @Query(
        "SELECT * FROM media_items WHERE displayName = :displayName AND sizeBytes = :sizeBytes " +
            "ORDER BY CASE WHEN thumbnailPath IS NULL THEN 1 ELSE 0 END, contentUri IS NULL DESC LIMIT 1",
    )
    /**
     * Rows with a thumbnail come first. Among those, `contentUri IS NULL DESC` puts thumbnail-only
     * rows before local ones. Only one row is returned.
     */
    suspend fun getByDisplayNameAndSize(displayName: String, sizeBytes: Long): MediaItem?

    /** Thumbnail-only feed items for a display name (prefer one with decrypted thumb). */
    @Query(
        "SELECT * FROM media_items WHERE contentUri IS NULL AND displayName = :displayName " +
            "ORDER BY thumbnailPath IS NULL ASC LIMIT 8",
    )
    /**
     * `thumbnailPath IS NULL ASC` puts rows with a thumbnail first. At most 8 rows come back.
     */
    suspend fun getThumbnailOnlyByDisplayName(displayName: String): List<MediaItem>

    /**
     * If several rows share a hash, which one is returned is not defined.
     */
    @Query("SELECT * FROM media_items WHERE contentHash = :contentHash LIMIT 1")
    suspend fun getByContentHash(contentHash: String): MediaItem?

    @Query("SELECT * FROM media_items WHERE sizeBytes = :sizeBytes AND contentHash IS NULL")
    suspend fun getBySizeWithoutContentHash(sizeBytes: Long): List<MediaItem>

    /** Backfill hash only while the row still has none. */
    @Query(
        "UPDATE media_items SET contentHash = :contentHash, updatedAt = :updatedAt " +
            "WHERE id = :id AND contentHash IS NULL",
    )
    /**
     * Returns 0 when a hash is already set or the id is unknown, so the first backfill wins a
     * race.
     */
    suspend fun setContentHashIfNull(id: Long, contentHash: String, updatedAt: Instant): Int

    @Query(
        "UPDATE media_items SET contentUri = :contentUri, thumbnailPath = :thumbnailPath, " +
            "updatedAt = :updatedAt WHERE id = :id",
    )
    /**
     * contentUri is written as given, so passing null clears it.
     */
    suspend fun updateThumbnail(id: Long, contentUri: String?, thumbnailPath: String, updatedAt: Instant)

    @Query("SELECT * FROM media_items ORDER BY dateTaken DESC")
    fun observeAll(): Flow<List<MediaItem>>

    @Query("SELECT * FROM media_items WHERE id = :id")
    fun observeById(id: Long): Flow<MediaItem?>

    @Query("SELECT * FROM media_items WHERE syncStatus = :status ORDER BY dateTaken DESC")
    fun observeByStatus(status: SyncStatus): Flow<List<MediaItem>>

    /** Media items that have at least one album membership — newest first. */
    @Query("""
        SELECT DISTINCT mi.* FROM media_items mi
        INNER JOIN album_media_cross_ref amc ON mi.id = amc.mediaItemId
        ORDER BY mi.dateTaken DESC
    """)
    /**
     * DISTINCT collapses an item that is in several albums into one row.
     */
    fun observeSharedMedia(): Flow<List<MediaItem>>

    @Query("SELECT mediaStoreId FROM media_items WHERE mediaStoreId IS NOT NULL")
    suspend fun getAllMediaStoreIds(): List<Long?>

    /**
     * The subset of [mediaStoreIds] that currently back a row here.
     */
    @Query("SELECT mediaStoreId FROM media_items WHERE mediaStoreId IN (:mediaStoreIds)")
    suspend fun getExistingMediaStoreIds(mediaStoreIds: List<Long>): List<Long>

    /**
     * Deletes the rows behind [mediaStoreIds]. Returns rows deleted.
     */
    @Query("DELETE FROM media_items WHERE mediaStoreId IN (:mediaStoreIds)")
    suspend fun deleteByMediaStoreIds(mediaStoreIds: List<Long>): Int

    /**
     * Refresh the mutable metadata columns of the row behind a re-indexed `mediaStoreId`, only
     * when it is still local-origin (contentUri is not null). Returns rows updated.
     */
    @Query(
        "UPDATE media_items SET contentUri = :contentUri, displayName = :displayName, " +
            "mimeType = :mimeType, sizeBytes = :sizeBytes, dateTaken = :dateTakenUtc, " +
            "width = :width, height = :height, durationMs = :durationMs, updatedAt = :updatedAt " +
            "WHERE mediaStoreId = :mediaStoreId AND contentUri IS NOT NULL",
    )
    /**
     * Returns 0 for an unknown mediaStoreId or for a thumbnail-only row (null contentUri), which
     * this never overwrites.
     */
    suspend fun updateScannedMetadata(
        mediaStoreId: Long,
        contentUri: String,
        displayName: String,
        mimeType: String,
        sizeBytes: Long,
        dateTakenUtc: Instant,
        width: Int?,
        height: Int?,
        durationMs: Long?,
        updatedAt: Instant,
    ): Int

    @Query("SELECT COUNT(*) FROM media_items")
    suspend fun count(): Int

    @Query("""
        UPDATE media_items SET
            syncStatus = :status,
            syncedCount = :syncedCount,
            syncTotal = :syncTotal,
            updatedAt = :updatedAt
        WHERE id = :id
    """)
    /**
     * Overwrites the rollup unconditionally. The caller supplies counts computed elsewhere, such
     * as from countsForMedia.
     */
    suspend fun updateSyncStatusRollup(
        id: Long,
        status: SyncStatus,
        syncedCount: Int,
        syncTotal: Int,
        updatedAt: Instant,
    )

    /**
     * Promote a thumbnail-only feed row to full-local after the backing file lands on disk.
     * Only matches rows without a mediaStoreId.
     */
    @Query("""
        UPDATE media_items SET
            availability = 'FULL_LOCAL',
            mediaStoreId = :mediaStoreId,
            contentUri = :contentUri,
            sizeBytes = :sizeBytes,
            updatedAt = :updatedAt
        WHERE id = :id AND mediaStoreId IS NULL
    """)
    /**
     * The 'FULL_LOCAL' literal must equal the LocalAvailability constant name, since enums are
     * stored by name. A row that already has a mediaStoreId is left untouched with no signal.
     */
    suspend fun promoteToFullLocal(
        id: Long,
        mediaStoreId: Long,
        contentUri: String,
        sizeBytes: Long,
        updatedAt: Instant,
    )

    /**
     * Back-fill `LOCAL` origin on an untagged row (idempotent: only untagged rows match).
     */
    @Query("UPDATE media_items SET origin = 'LOCAL' WHERE id = :id AND origin IS NULL")
    suspend fun markAsLocalOrigin(id: Long)
}
