/*
 * Album detail screen state: Loading, or Content with album name, media items, pending-receive
 * count and optional group.
 */
package com.altalin.ui.albums

import com.altalin.ui.media.MediaUiModel

sealed interface AlbumDetailUiState {
    data object Loading : AlbumDetailUiState

    data class Content(
        val albumName: String,
        val items: List<MediaUiModel>,
        val pendingReceiveCount: Int = 0,
        val groupName: String? = null,
    ) : AlbumDetailUiState
}
