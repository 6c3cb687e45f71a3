/*
 * Defines the Room row for one media item in the media_items table, holding file metadata
 * alongside encryption, sync and local-storage fields.
 */
package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Because local_availability leads the composite index, it can serve queries that filter by
 * availability and then filter or sort by display_name, but not lookups on display_name alone.
 */
@Entity(
    tableName = "media_items",
    indices = [Index(value = ["local_availability", "display_name"])],
)
/**
 * Leaving id at 0 lets Room assign a row id on insert; defaultValue sets SQL column defaults,
 * separate from the Kotlin defaults used when constructing instances, and syncStatusRollup is
 * stored under the column sync_status.
 */
data class MediaItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "media_store_id") val mediaStoreId: Long,
    @ColumnInfo(name = "content_uri") val contentUri: String,
    @ColumnInfo(name = "absolute_path_cache_hint") val absolutePathCacheHint: String? = null,
    @ColumnInfo(name = "display_name") val displayName: String,
    @ColumnInfo(name = "mime_type") val mimeType: String,
    @ColumnInfo(name = "size_bytes") val sizeBytes: Long,
    @ColumnInfo(name = "date_taken_utc") val dateTakenUtc: Instant? = null,
    val width: Int? = null,
    val height: Int? = null,
    @ColumnInfo(name = "duration_ms") val durationMs: Long? = null,
    @ColumnInfo(name = "content_hash") val contentHash: String? = null,
    @ColumnInfo(name = "encrypted_blob_ref") val encryptedBlobRef: String? = null,
    @ColumnInfo(name = "wrapped_key_id") val wrappedKeyId: String? = null,
    @ColumnInfo(name = "sync_status") val syncStatusRollup: SyncStatus = SyncStatus.NOT_SHARED,
    @ColumnInfo(name = "synced_count", defaultValue = "0") val syncedCount: Int = 0,
    @ColumnInfo(name = "sync_total", defaultValue = "0") val syncTotal: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "updated_at") val updatedAt: Instant,
    @ColumnInfo(name = "local_availability", defaultValue = "'FULL_LOCAL'") val localAvailability: LocalAvailability = LocalAvailability.FULL_LOCAL,
    @ColumnInfo(name = "thumbnail_path") val thumbnailPath: String? = null,
    @ColumnInfo(name = "is_local_origin", defaultValue = "1") val isLocalOrigin: Boolean = true
)
