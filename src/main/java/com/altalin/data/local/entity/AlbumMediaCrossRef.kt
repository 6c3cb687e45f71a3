package com.altalin.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import java.time.Instant

/**
 * The composite key lets a media item appear at most once per album.
 */
@Entity(
    tableName = "album_media_refs",
    primaryKeys = ["albumId", "mediaItemId"],
    indices = [
        Index(value = ["mediaItemId"]),
        Index(value = ["albumId", "addedAt"]),
    ],
)
data class AlbumMediaCrossRef(
    val albumId: Long,
    val mediaItemId: Long,
    val addedAt: Instant,
    val sortIndex: Int = 0,
)
