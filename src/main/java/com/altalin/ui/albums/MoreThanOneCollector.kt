package com.altalin.ui.albums

import kotlinx.coroutines.flow.FlowCollector

/** Wraps a downstream [FlowCollector] to map each emission to "more than one item". */
internal class MoreThanOneCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        // Empty and one-item lists both emit false; two or more emit true.
        downstream.emit(value.size > 1)
    }
}
