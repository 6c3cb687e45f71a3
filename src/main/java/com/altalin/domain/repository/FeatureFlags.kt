package com.altalin.domain.repository

import kotlinx.coroutines.flow.StateFlow

/**
 * Capability flags exposed as plain StateFlows so consumers can collect them
 * directly.
 */
interface FeatureFlags {
    /** When `true`, creating multiple groups is free. */
    val isMultiGroupFree: StateFlow<Boolean>

    /** Re-fetches the flag set. */
    suspend fun refresh()
}
