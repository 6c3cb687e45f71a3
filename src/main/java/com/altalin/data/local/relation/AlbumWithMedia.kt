/*
 * Loads an album with all the media items linked to it through the album-media join table.
 */
package com.altalin.data.local.relation

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.AlbumMediaCrossRef
import com.altalin.data.local.entity.MediaItem

/**
 * An album with no rows in the join table gets an empty media list.
 */
data class AlbumWithMedia(
    @Embedded val album: Album,
    @Relation(
        parentColumn = "id",
        entityColumn = "id",
        associateBy = Junction(
            value = AlbumMediaCrossRef::class,
            parentColumn = "album_id",
            entityColumn = "media_item_id",
        ),
    )
    val media: List<MediaItem>,
)
