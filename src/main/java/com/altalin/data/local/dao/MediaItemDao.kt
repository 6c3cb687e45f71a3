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

    @Query("SELECT * FROM media_items WHERE media_store_id = :mediaStoreId LIMIT 1")
    suspend fun getByMediaStoreId(mediaStoreId: Long): MediaItem?

    @Query(
        "SELECT * FROM media_items WHERE display_name = :displayName AND size_bytes = :sizeBytes " +
            "ORDER BY CASE WHEN thumbnail_path IS NULL THEN 1 ELSE 0 END, content_uri IS NULL DESC LIMIT 1",
    )
    /**
     * Rows with a thumbnail come first. Among those, `contentUri IS NULL DESC` puts thumbnail-only
     * rows before local ones. Only one row is returned.
     */
    suspend fun getByDisplayNameAndSize(displayName: String, sizeBytes: Long): MediaItem?

    /** Thumbnail-only feed items for a display name (prefer one with decrypted thumb). */
    @Query(
        "SELECT * FROM media_items WHERE local_availability = 'THUMBNAIL_ONLY' AND display_name = :displayName " +
            "ORDER BY thumbnail_path IS NULL ASC LIMIT 8",
    )
    /**
     * `thumbnail_path IS NULL ASC` puts rows with a thumbnail first. At most 8 rows come back.
     */
    suspend fun getThumbnailOnlyByDisplayName(displayName: String): List<MediaItem>

    /**
     * If several rows share a hash, which one is returned is not defined.
     */
    @Query("SELECT * FROM media_items WHERE content_hash = :contentHash LIMIT 1")
    suspend fun getByContentHash(contentHash: String): MediaItem?

    @Query("SELECT * FROM media_items WHERE size_bytes = :sizeBytes AND content_hash IS NULL")
    suspend fun getBySizeWithoutContentHash(sizeBytes: Long): List<MediaItem>

    /** Backfill hash only while the row still has none. */
    @Query(
        "UPDATE media_items SET content_hash = :contentHash, updated_at = :updatedAt " +
            "WHERE id = :id AND content_hash IS NULL",
    )
    /**
     * Returns 0 when a hash is already set or the id is unknown, so the first backfill wins a
     * race.
     */
    suspend fun setContentHashIfNull(id: Long, contentHash: String, updatedAt: Instant): Int

    @Query(
        "UPDATE media_items SET content_uri = :contentUri, thumbnail_path = :thumbnailPath, " +
            "updated_at = :updatedAt WHERE id = :id",
    )
    /**
     * contentUri is written as given, so passing null clears it.
     */
    suspend fun updateThumbnail(id: Long, contentUri: String?, thumbnailPath: String, updatedAt: Instant)

    @Query("SELECT * FROM media_items ORDER BY date_taken_utc DESC")
    fun observeAll(): Flow<List<MediaItem>>

    @Query("SELECT * FROM media_items WHERE id = :id")
    fun observeById(id: Long): Flow<MediaItem?>

    @Query("SELECT * FROM media_items WHERE sync_status = :status ORDER BY date_taken_utc DESC")
    fun observeByStatus(status: SyncStatus): Flow<List<MediaItem>>

    /** Media items that have at least one album membership — newest first. */
    @Query("""
        SELECT DISTINCT mi.* FROM media_items mi
        INNER JOIN album_media_cross_ref amc ON mi.id = amc.media_item_id
        ORDER BY mi.date_taken_utc DESC
    """)
    /**
     * DISTINCT collapses an item that is in several albums into one row.
     */
    fun observeSharedMedia(): Flow<List<MediaItem>>

    @Query("SELECT media_store_id FROM media_items WHERE local_availability = 'FULL_LOCAL'")
    suspend fun getAllMediaStoreIds(): List<Long?>

    /**
     * The subset of [mediaStoreIds] that currently back a row here.
     */
    @Query("SELECT media_store_id FROM media_items WHERE media_store_id IN (:mediaStoreIds)")
    suspend fun getExistingMediaStoreIds(mediaStoreIds: List<Long>): List<Long>

    /**
     * Deletes the rows behind [mediaStoreIds]. Returns rows deleted.
     */
    @Query("DELETE FROM media_items WHERE media_store_id IN (:mediaStoreIds)")
    suspend fun deleteByMediaStoreIds(mediaStoreIds: List<Long>): Int

    /**
     * Refresh the mutable metadata columns of the row behind a re-indexed `mediaStoreId`, only
     * when it is still local-origin (contentUri is not null). Returns rows updated.
     */
    @Query(
        "UPDATE media_items SET content_uri = :contentUri, display_name = :displayName, " +
            "mime_type = :mimeType, size_bytes = :sizeBytes, date_taken_utc = :dateTakenUtc, " +
            "width = :width, height = :height, duration_ms = :durationMs, updated_at = :updatedAt " +
            "WHERE media_store_id = :mediaStoreId AND content_uri IS NOT NULL",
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
        dateTakenUtc: Instant?,
        width: Int?,
        height: Int?,
        durationMs: Long?,
        updatedAt: Instant,
    ): Int

    @Query("SELECT COUNT(*) FROM media_items")
    suspend fun count(): Int

    @Query("""
        UPDATE media_items SET
            sync_status = :status,
            synced_count = :syncedCount,
            sync_total = :syncTotal,
            updated_at = :updatedAt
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
     * Only matches thumbnail-only rows.
     */
    @Query("""
        UPDATE media_items SET
            local_availability = 'FULL_LOCAL',
            media_store_id = :mediaStoreId,
            content_uri = :contentUri,
            size_bytes = :sizeBytes,
            updated_at = :updatedAt
        WHERE id = :id AND local_availability = 'THUMBNAIL_ONLY'
    """)
    /**
     * The 'FULL_LOCAL' literal must equal the LocalAvailability constant name, since enums are
     * stored by name. A row that is already FULL_LOCAL is left untouched with no signal.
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
    @Query("UPDATE media_items SET is_local_origin = 1 WHERE id = :id AND is_local_origin = 0")
    suspend fun markAsLocalOrigin(id: Long)
}
