package com.altalin.ui.media

import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.SyncStatus

/**
 * Status and counts depend on which mapper built this, global or one album, so models from
 * different scopes don't compare.
 */
data class MediaUiModel(
    val id: Long,
    val contentUri: String,
    val displayName: String,
    val status: SyncStatus,
    val localAvailability: LocalAvailability,
    val isLocalOrigin: Boolean = true,
    /** Synced count within the scope that produced this model. */
    val syncedCount: Int = 0,
    /** Total count within the scope that produced this model. */
    val syncTotal: Int = 0,
)
