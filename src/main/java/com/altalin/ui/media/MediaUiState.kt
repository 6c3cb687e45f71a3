/*
 * Models a media list as loading, empty, or holding mapped items.
 */
package com.altalin.ui.media

sealed interface MediaUiState {
    data object Loading : MediaUiState
    data object Empty : MediaUiState
    data class Content(val items: List<MediaUiModel>) : MediaUiState
}
