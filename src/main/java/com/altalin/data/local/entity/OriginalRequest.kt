package com.altalin.data.local.entity

import java.time.Instant

/**
 * Tracks a request for the original of a media item, optionally from a
 * specific owner peer.
 */
data class OriginalRequest(
    val id: Long = 0,
    val mediaItemId: Long,
    val ownerPeerId: Long? = null,
    val state: OriginalRequestState = OriginalRequestState.QUEUED,
    val attemptCount: Int = 0,
    val lastAttemptAt: Instant? = null,
    val errorMessage: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
