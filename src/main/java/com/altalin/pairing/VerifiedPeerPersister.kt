package com.altalin.pairing

import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.sync.SyncTrigger
import javax.inject.Inject

/**
 * Persists a verified pairing result: stores the peer against the pairing group, applies the peer's
 * profile, backfills older transfer units of that group for the peer, introduces any third peers, and
 * nudges sync + gossip.
 *
 * Pure orchestration over [PairingRepository] + [SyncTrigger] + [GossipFanout]; no crypto here.
 */
class VerifiedPeerPersister @Inject constructor(
    private val repository: PairingRepository,
    private val syncTrigger: SyncTrigger,
    private val gossipFanout: GossipFanout,
) {
    /**
     * Steps run in sequence with no rollback, so an exception leaves earlier writes in place.
     */
    suspend fun persist(result: PairingResult): PairingOutcome.Success {
        // Pairing is a deliberate fresh consent: clear any prior block for this fingerprint first.
        repository.unblock(result.peerFingerprint)
        // The group is resolved first because the peer is saved against the resolved id.
        val groupId = repository.resolveGroupForPairing(result.pairingGroup)
        val peerId = repository.saveVerifiedPeer(
            displayName = result.peerDisplayName,
            publicKey = result.peerPublicKey,
            fingerprint = result.peerFingerprint,
            groupId = groupId,
        )
        // A missing profile skips this step rather than failing the pairing.
        result.peerProfile?.let { repository.applyPeerProfile(result.peerFingerprint, it) }
        // Bring the group's older transfer units to the new peer.
        repository.backfillTransfersForPeer(peerId, groupId)
        // Introduced peers are attributed to this peer's fingerprint.
        repository.introducePeers(result.introducedPeers, result.peerFingerprint)
        syncTrigger.requestSync()
        gossipFanout.fanOutAsync(result.peerFingerprint)
        return PairingOutcome.Success(peerId, result.peerDisplayName)
    }
}
