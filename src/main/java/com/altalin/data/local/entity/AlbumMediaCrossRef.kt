/*
 * Links albums and media items many-to-many, recording when each item was added and its sort
 * position.
 */
package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import java.time.Instant

/**
 * The composite key allows each media item once per album. The (album_id, added_at) index supports
 * reading one album's items by add time.
 */
@Entity(
    tableName = "album_media_cross_ref",
    primaryKeys = ["album_id", "media_item_id"],
    indices = [
        Index(value = ["media_item_id"]),
        Index(value = ["album_id", "added_at"]),
    ],
)
data class AlbumMediaCrossRef(
    @ColumnInfo(name = "album_id") val albumId: Long,
    @ColumnInfo(name = "media_item_id") val mediaItemId: Long,
    @ColumnInfo(name = "added_at") val addedAt: Instant,
    @ColumnInfo(name = "sort_index") val sortIndex: Int = 0,
)
