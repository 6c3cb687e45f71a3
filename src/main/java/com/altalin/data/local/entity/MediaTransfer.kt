package com.altalin.data.local.entity

import com.altalin.domain.transfer.AssetKind
import java.time.Instant

/**
 * Tracks the transfer of one media item to one peer: its state, progress,
 * attempts and last error.
 */
data class MediaTransfer(
    val id: Long = 0,
    val mediaItemId: Long,
    val peerId: Long,
    val albumId: Long? = null,
    val state: TransferState = TransferState.PENDING,
    val bytesTransferred: Long = 0,
    val totalBytes: Long? = null,
    val attemptCount: Int = 0,
    val lastAttemptAt: Instant? = null,
    val errorMessage: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    /** Which payload this row ships; defaults to the original. */
    val assetKind: AssetKind = AssetKind.ORIGINAL,
)
