package com.altalin.domain.repository

/**
 * Most calls identify a peer by fingerprint, while saveVerifiedPeer returns a Long peer id and
 * backfillTransfersForPeer takes one.
 */
interface PairingRepository {
    suspend fun saveVerifiedPeer(displayName: String, publicKey: ByteArray, fingerprint: String, groupId: Long? = null): Long
    suspend fun knownPeersForIntroduction(groupId: Long? = null, recipientFingerprint: String? = null): List<KnownPeerInfo>
    suspend fun introducePeers(peers: List<KnownPeerInfo>, excludeFingerprint: String?, groupId: Long? = null): Int
    /** Our own profile (display name + avatar). */
    suspend fun selfProfile(): SelfProfile?
    suspend fun applyPeerProfile(fingerprint: String, profile: SelfProfile): Boolean
    /** Returns the id of the local group for the given [pairingGroup]. */
    suspend fun resolveGroupForPairing(pairingGroup: PairingGroupInfo?): Long
    suspend fun unblock(fingerprint: String)
    suspend fun backfillTransfersForPeer(peerId: Long, groupId: Long? = null): Int
}
