package com.altalin.data.sync

import com.altalin.data.local.entity.SyncStatus

/**
 * Derived status for MediaItemEntity.sync_status: NOT_SHARED when there are no
 * transfers, otherwise prioritizes
 * SYNCED > STUCK > SYNCING > PARTIALLY_SYNCED > PENDING > FAILED.
 */
fun deriveSyncStatus(
    total: Int,
    done: Int,
    inProgress: Int,
    pending: Int,
    stuck: Int,
): SyncStatus =
    when {
        // Branch order sets priority: total 3, done 1, stuck 1, inProgress 1 gives STUCK. Nonzero
        // total with every other count zero gives FAILED.
        total == 0 -> SyncStatus.NOT_SHARED
        done == total -> SyncStatus.SYNCED
        stuck > 0 -> SyncStatus.STUCK
        inProgress > 0 -> SyncStatus.SYNCING
        done > 0 -> SyncStatus.PARTIALLY_SYNCED
        pending > 0 -> SyncStatus.PENDING
        else -> SyncStatus.FAILED
    }
