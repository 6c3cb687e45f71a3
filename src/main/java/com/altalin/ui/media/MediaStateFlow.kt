/*
 * Exposes a media-item list flow as UI states by collecting the source through a collector that
 * maps each list.
 */
package com.altalin.ui.media

import com.altalin.data.local.entity.MediaItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MediaStateFlow(
    private val source: Flow<List<MediaItem>>,
) : Flow<MediaUiState> {
    override suspend fun collect(collector: FlowCollector<MediaUiState>) {
        source.collect(MediaStateMapCollector(collector))
    }
}
