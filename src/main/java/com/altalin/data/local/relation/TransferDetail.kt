/*
 * Pairs a peer and its display name with a transfer state, an optional error message, an attempt
 * count and an optional last-attempt instant.
 */
package com.altalin.data.local.relation

import com.altalin.data.local.entity.TransferState
import java.time.Instant

data class TransferDetail(
    val peerId: Long,
    val peerDisplayName: String,
    val state: TransferState,
    val errorMessage: String?,
    val attemptCount: Int,
    val lastAttemptAt: Instant?
)
