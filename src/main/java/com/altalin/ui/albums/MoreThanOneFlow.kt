package com.altalin.ui.albums

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a Flow<List<T>> to Flow<Boolean> — true when the list has more than one item.
 */
internal class MoreThanOneFlow<T>(private val upstream: Flow<List<T>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream list becomes one Boolean, and repeated equal results are passed on
        // unfiltered.
        upstream.collect(MoreThanOneCollector(collector))
    }
}
