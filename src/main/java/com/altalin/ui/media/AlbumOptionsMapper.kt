package com.altalin.ui.media

import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.Group

/**
 * Maps [Album] entities onto the picker UI model. The group name is only attached when there
 * is more than one group.
 */
internal class AlbumOptionsMapper {
    fun mapAlbums(albums: List<Album>, groups: List<Group>): List<AlbumOption> {
        // With zero or one group this map stays empty, so every groupName is null.
        val groupNames = if (groups.size > 1) groups.associate { it.id to it.name } else emptyMap()
        // Albums without a groupId, or with an unknown one, also get a null groupName.
        return albums.map { album ->
            AlbumOption(
                id = album.id,
                name = album.name,
                groupName = album.groupId?.let { groupNames[it] },
            )
        }
    }
}
