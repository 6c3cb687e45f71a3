/*
 * Room entity recording a request to fetch a media item's original. It holds an optional owner
 * peer, a state that starts at QUEUED, a retry count, the last error and timestamps.
 */
package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Tracks a request for the original of a media item, optionally from a
 * specific owner peer.
 */
@Entity(
    tableName = "original_requests",
    indices = [Index(value = ["media_item_id"], unique = true), Index(value = ["state"])],
    foreignKeys = [ForeignKey(MediaItem::class, ["id"], ["media_item_id"], onDelete = ForeignKey.CASCADE)],
)
/**
 * The unique index on media_item_id allows only one request per item. The cascading foreign key
 * deletes the request together with its MediaItem. ownerPeerId is a plain column with no foreign
 * key to peers.
 */
data class OriginalRequest(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "media_item_id") val mediaItemId: Long,
    @ColumnInfo(name = "owner_peer_id") val ownerPeerId: Long? = null,
    val state: OriginalRequestState = OriginalRequestState.QUEUED,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "last_attempt_at") val lastAttemptAt: Instant? = null,
    @ColumnInfo(name = "error_message") val errorMessage: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "updated_at") val updatedAt: Instant,
)
