/*
 * Supplies debug state: an FGS budget snapshot, flows of worker, relay and receiver-port status,
 * and two commands.
 */
package com.altalin.domain.debug

import kotlinx.coroutines.flow.Flow

interface DebugRuntimeStatus {
    fun fgsBudgetSnapshot(): FgsBudgetUi
    fun observeWorkers(): Flow<List<DebugWorkerStatus>>
    fun observeRelayOnline(): Flow<Boolean?>
    fun observeReceiverPort(): Flow<Int?>
    fun runWorkerNow(uniqueWorkName: String)
    fun resetAppTour()
}
