package com.altalin.domain.sync

import kotlinx.coroutines.flow.Flow

/**
 * The "sync now" signal: consumers that must start the sync engine depend on this contract only.
 */
interface SyncTrigger {
    /**
     * Request a sync pass.
     */
    suspend fun requestSync()

    /**
     * Request a sync pass now - the on-demand counterpart of [requestSync]. Observe
     * [observeImmediateSyncInProgress] to reflect how it went.
     */
    fun requestImmediateSync()

    /**
     * Whether a user-requested sync ([requestImmediateSync]) is currently running.
     */
    fun observeImmediateSyncInProgress(): Flow<Boolean>
}
