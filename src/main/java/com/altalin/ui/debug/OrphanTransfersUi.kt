package com.altalin.ui.debug

/**
 * Transfer rows, grouped into buckets, that reference a peer id no longer
 * present locally, so the developer can inspect them on demand.
 */
data class OrphanTransfersUi(
    val peerId: Long,
    val buckets: List<TransferBucketUi>,
)
