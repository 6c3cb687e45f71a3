/*
 * Holds one peer's debug-screen fields, with per-state transfer counts derived from its bucket
 * list.
 */
package com.altalin.ui.debug

import com.altalin.data.local.entity.TransferState

data class DebugPeerUi(
    val id: Long,
    val displayName: String,
    val isSelf: Boolean,
    val fingerprint: String?,
    val fingerprintShort: String,
    val lastSeenRelative: String,
    val lanEndpoint: String?,
    val buckets: List<TransferBucketUi>,
    val latestFailure: String?,
) {
    /**
     * Takes the first bucket in the PENDING state; with no such bucket the count is 0.
     */
    val pendingCount: Int get() = buckets.firstOrNull { it.state == TransferState.PENDING }?.count ?: 0
    val failedCount: Int get() = buckets.firstOrNull { it.state == TransferState.FAILED }?.count ?: 0
}
