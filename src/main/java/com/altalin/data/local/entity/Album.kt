/*
 * Defines the Room row for an album, with an optional cross-device sync key, a family-sharing
 * flag, cover, owner and leave-time fields, and a nullable link to a Group.
 */
package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * The unique index lets at most one album hold a given sync_key, while SQLite still allows many
 * rows with null there. Deleting a Group sets group_id to null here instead of deleting its
 * albums.
 */
@Entity(
    tableName = "albums",
    indices = [
        Index(value = ["sync_key"], unique = true),
        Index(value = ["group_id"]),
    ],
    foreignKeys = [ForeignKey(Group::class, ["id"], ["group_id"], onDelete = ForeignKey.SET_NULL)],
)
/**
 * The default id of 0 lets Room assign the key on insert. cover_media_item_id and owner_peer_id
 * have no foreign-key constraint.
 */
data class Album(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "sync_key") val syncKey: String? = null,
    @ColumnInfo(name = "is_shared_with_family") val isSharedWithFamily: Boolean = false,
    @ColumnInfo(name = "cover_media_item_id") val coverMediaItemId: Long? = null,
    @ColumnInfo(name = "owner_peer_id") val ownerPeerId: Long? = null,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "updated_at") val updatedAt: Instant,
    @ColumnInfo(name = "left_at") val leftAt: Instant? = null,
    @ColumnInfo(name = "group_id") val groupId: Long? = null,
)
