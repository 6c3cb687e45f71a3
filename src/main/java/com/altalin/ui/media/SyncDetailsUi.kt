package com.altalin.ui.media

import com.altalin.data.local.relation.TransferDetail

/** Sync details of a single media item. */
data class SyncDetailsUi(
    val mediaItemId: Long,
    val details: List<TransferDetail>,
)
