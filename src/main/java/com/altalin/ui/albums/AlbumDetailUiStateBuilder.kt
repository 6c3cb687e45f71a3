package com.altalin.ui.albums

import com.altalin.data.local.entity.Group
import com.altalin.data.local.relation.AlbumWithMedia
import com.altalin.data.local.relation.MediaItemAlbumCounts
import com.altalin.ui.media.toAlbumScopedMediaUiModel

/**
 * Assembles the album detail screen state from already-queried pieces.
 *
 * @param awm null while the album row is still loading.
 * @param counts album syncKey → active share count.
 * @param groups every group — the group name is shown only when there is more than one.
 * @param transferCounts per-photo count rows, looked up by media item id.
 */
internal fun buildAlbumDetailUiState(
    awm: AlbumWithMedia?,
    counts: Map<String, Int>,
    groups: List<Group>,
    transferCounts: List<MediaItemAlbumCounts>,
): AlbumDetailUiState {
    if (awm == null) return AlbumDetailUiState.Loading
    // With a single group, no label is needed, so groupName stays null; it is also null when
    // groupId is unset or unmatched.
    val groupName = if (groups.size > 1) {
        awm.album.groupId?.let { id -> groups.find { it.id == id }?.name }
    } else {
        null
    }
    // Index the count rows by media item id so each photo can look up its own.
    val liveByMediaId = transferCounts.associateBy { it.mediaItemId }
    // Photos without a count row get null; a missing syncKey or count gives 0. Duplicate ids keep
    // the last row.
    return AlbumDetailUiState.Content(
        awm.album.name,
        awm.media.map { it.toAlbumScopedMediaUiModel(liveByMediaId[it.id]) },
        awm.album.syncKey?.let { counts[it] } ?: 0,
        groupName,
    )
}
