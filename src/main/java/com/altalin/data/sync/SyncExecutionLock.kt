/*
 * Provides one app-wide Mutex that callers use to serialize sync execution.
 */
package com.altalin.data.sync

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex

@Singleton
class SyncExecutionLock @Inject constructor() {
    val mutex = Mutex()
}
