/*
 * Converts each emitted item list into a UI state: Empty for an empty list, otherwise Content
 * holding one model per item, in order.
 */
package com.altalin.ui.media

import com.altalin.data.local.entity.MediaItem
import kotlinx.coroutines.flow.FlowCollector

internal class MediaStateMapCollector(
    private val downstream: FlowCollector<MediaUiState>,
) : FlowCollector<List<MediaItem>> {
    override suspend fun emit(value: List<MediaItem>) {
        val state = if (value.isEmpty()) {
            MediaUiState.Empty
        } else {
            MediaUiState.Content(value.map { it.toMediaUiModel() })
        }
        downstream.emit(state)
    }
}
