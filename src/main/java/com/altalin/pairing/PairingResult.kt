package com.altalin.pairing

import com.altalin.domain.repository.KnownPeerInfo
import com.altalin.domain.repository.PairingGroupInfo
import com.altalin.domain.repository.SelfProfile

/**
 * Result of a completed pairing handshake.
 *
 * @property peerPublicKey public key of the newly paired peer.
 * @property peerDisplayName Display name received from the peer during the exchange.
 * @property peerFingerprint fingerprint of the peer's public key.
 * @property introducedPeers peers introduced during the pairing handshake; empty by default.
 * @property peerProfile profile the peer sent, or `null` when it did not send one.
 * @property pairingGroup the group the new peer was welcomed into, or `null`.
 */
data class PairingResult(
    val peerPublicKey: ByteArray,
    val peerDisplayName: String,
    val peerFingerprint: String,
    val introducedPeers: List<KnownPeerInfo> = emptyList(),
    val peerProfile: SelfProfile? = null,
    val pairingGroup: PairingGroupInfo? = null,
) {
    // The public key is compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PairingResult) return false
        // introducedPeers compares element by element in order, so the same peers in a different
        // order make results unequal.
        return peerPublicKey.contentEquals(other.peerPublicKey) &&
            peerDisplayName == other.peerDisplayName &&
            peerFingerprint == other.peerFingerprint &&
            introducedPeers == other.introducedPeers &&
            peerProfile == other.peerProfile &&
            pairingGroup == other.pairingGroup
    }

    /**
     * Must match equals: the key hashes by content, the list hashes by its elements in order, and
     * a null profile or group adds 0.
     */
    override fun hashCode(): Int {
        var result = peerPublicKey.contentHashCode()
        result = result * 31 + peerDisplayName.hashCode()
        result = result * 31 + peerFingerprint.hashCode()
        result = result * 31 + introducedPeers.hashCode()
        result = result * 31 + (peerProfile?.hashCode() ?: 0)
        result = result * 31 + (pairingGroup?.hashCode() ?: 0)
        return result
    }
}
