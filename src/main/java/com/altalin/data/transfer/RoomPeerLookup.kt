/*
 * Resolves a fingerprint to a stored peer id and decoded public key, returning null when the peer
 * or its key is absent.
 */
package com.altalin.data.transfer

import com.altalin.data.local.dao.PeerDao
import java.util.Base64
import javax.inject.Inject

class RoomPeerLookup @Inject constructor(
        private val peerDao: PeerDao
) : PeerLookup {
    override suspend fun byFingerprint(fingerprint: String): KnownPeer? {
        val peer = peerDao.getByFingerprint(fingerprint) ?: return null
        val keyB64 = peer.publicKey ?: return null
        // The stored key must be URL-safe Base64.
        val publicKey = Base64.getUrlDecoder().decode(keyB64)
        return KnownPeer(peerId = peer.id, publicKey = publicKey)
    }
}
