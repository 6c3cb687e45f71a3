package com.altalin.data.local.entity

/**
 * Room stores enums by name by default, so renaming a constant breaks saved rows.
 */
enum class SyncStatus {
    NOT_SHARED,
    PENDING,
    SYNCING,
    SYNCED,
    PARTIALLY_SYNCED,
    FAILED,

    /**
     * A sent transfer for this item has gone unacknowledged for too long.
     */
    STUCK,
}
