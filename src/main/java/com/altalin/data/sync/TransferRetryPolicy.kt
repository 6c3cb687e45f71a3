package com.altalin.data.sync

/**
 * Shared retry budget thresholds for media-transfer sync operations.
 */
object TransferRetryPolicy {
    const val MAX_ATTEMPTS = 10
    const val BASE_RETRY_BACKOFF_MS = 60_000L
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours.
     */
    const val MAX_RETRY_BACKOFF_MS = 6L * 60L * 60L * 1000L
}
