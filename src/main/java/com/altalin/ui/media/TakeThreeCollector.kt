/*
 * Forwards only the first three models of each list; shorter lists pass through whole.
 */
package com.altalin.ui.media

import kotlinx.coroutines.flow.FlowCollector

internal class TakeThreeCollector(
    private val downstream: FlowCollector<List<MediaUiModel>>,
) : FlowCollector<List<MediaUiModel>> {
    override suspend fun emit(value: List<MediaUiModel>) {
        downstream.emit(value.take(3))
    }
}
