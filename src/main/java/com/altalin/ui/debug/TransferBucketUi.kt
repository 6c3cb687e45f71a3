package com.altalin.ui.debug

import com.altalin.data.local.entity.TransferState

/**
 * One row in the per-state transfer histogram: how many transfers are in
 * [state] and the highest attempt count among them.
 */
data class TransferBucketUi(
    val state: TransferState,
    val count: Int,
    val maxAttemptCount: Int,
)
