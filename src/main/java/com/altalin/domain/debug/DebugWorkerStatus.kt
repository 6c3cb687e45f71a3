/*
 * A worker's debug row: state is plain text, and run attempts may be absent.
 */
package com.altalin.domain.debug

data class DebugWorkerStatus(
    val label: String,
    val uniqueWorkName: String,
    val state: String,
    val runAttemptCount: Int? = null,
)
