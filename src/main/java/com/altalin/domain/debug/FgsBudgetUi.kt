/*
 * Snapshot of FGS budget use: estimated milliseconds, rejection and timeout counts, and relay
 * activity.
 */
package com.altalin.domain.debug

data class FgsBudgetUi(
    val estimatedUsageMs: Long,
    val rejectionCount: Int,
    val timeoutCount: Int,
    val relayFgsActive: Boolean,
)
