package com.altalin.ui.debug

import com.altalin.domain.debug.DebugWorkerStatus
import com.altalin.domain.debug.FgsBudgetUi

/**
 * Default values describe the state before any data arrives.
 */
data class DebugUiState(
    val peers: List<DebugPeerUi> = emptyList(),
    val probes: Map<Long, PeerProbeUi> = emptyMap(),
    val orphanTransfers: List<OrphanTransfersUi> = emptyList(),
    val removedPeers: List<RemovedPeerUi> = emptyList(),
    val invites: List<InviteUi> = emptyList(),
    val albums: List<DebugAlbumUi> = emptyList(),
    val relayOnline: Boolean = false,
    /** Port the local receiver is bound to on this device, or null if unknown. */
    val receiverPort: Int? = null,
    /** Worker status snapshot; empty until the first one is supplied. */
    val workers: List<DebugWorkerStatus> = emptyList(),
    /** FGS budget meter; zeroed until the first real value is supplied. */
    val fgsBudget: FgsBudgetUi = FgsBudgetUi(0L, 0, 0, false),
) {
    /**
     * Recomputed on each read. Buckets with no invites are missing from the map rather than mapped
     * to zero.
     */
    val inviteCounts: Map<InviteBucket, Int>
        get() = invites.groupingBy { it.bucket }.eachCount()

    /** Short fingerprint of this device's own peer row; null while no identity exists. */
    val ownFingerprintShort: String?
        get() = peers.firstOrNull { it.isSelf }?.fingerprint?.let(::shortId)
}
