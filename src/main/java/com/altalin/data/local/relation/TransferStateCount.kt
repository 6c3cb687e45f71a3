/*
 * Holds, for one peer and one state, a count and a maximum attempt count.
 */
package com.altalin.data.local.relation

import com.altalin.data.local.entity.TransferState

data class TransferStateCount(
    val peerId: Long,
    val state: TransferState,
    val count: Int,
    val maxAttemptCount: Int
)
