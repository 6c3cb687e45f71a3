/*
 * Room entity holding one row per transfer of a media item to a peer, optionally scoped to an
 * album, with its state, byte progress, retry count, last error and timestamps.
 */
package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.altalin.domain.transfer.AssetKind
import java.time.Instant

/**
 * Tracks the transfer of one media item to one peer: its state, progress,
 * attempts and last error.
 */
@Entity(
    tableName = "media_transfers",
    indices = [Index(value = ["media_item_id", "peer_id", "album_id"], unique = true)],
)
/**
 * The unique index covers item, peer and album together, so one item can have a separate row for
 * each album. SQLite treats null album_id values as distinct, so the index does not block several
 * rows with a null album. The SQL default 'ORIGINAL' on asset_kind fills only rows written by SQL
 * that leaves the column out. A Kotlin insert always writes assetKind.
 */
data class MediaTransfer(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "media_item_id") val mediaItemId: Long,
    @ColumnInfo(name = "peer_id") val peerId: Long,
    @ColumnInfo(name = "album_id") val albumId: Long? = null,
    val state: TransferState = TransferState.PENDING,
    @ColumnInfo(name = "bytes_transferred") val bytesTransferred: Long = 0,
    @ColumnInfo(name = "total_bytes") val totalBytes: Long? = null,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "last_attempt_at") val lastAttemptAt: Instant? = null,
    @ColumnInfo(name = "error_message") val errorMessage: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "updated_at") val updatedAt: Instant,
    /** Which payload this row ships; defaults to the original. */
    @ColumnInfo(name = "asset_kind", defaultValue = "'ORIGINAL'") val assetKind: AssetKind = AssetKind.ORIGINAL,
)
