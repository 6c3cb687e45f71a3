package com.altalin.domain.sync

/**
 * Signal that a new original fetch request arrived. Fire-and-forget.
 */
fun interface OriginalFetchTrigger {
    /**
     * Non-suspending and returns nothing, so callers cannot await the fetch.
     */
    fun requestFetch()
}
