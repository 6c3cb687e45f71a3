package com.altalin.data.transfer

import com.altalin.data.local.entity.Peer

/** Requests the full original of content from the peer that holds it. */
interface PeerOriginalRequester {
    /**
     * Requests [originalContentHash]'s full from [peer]. Returns whether it was received.
     */
    suspend fun requestFrom(peer: Peer, originalContentHash: String): Boolean

    /**
     * Requests each of [originalContentHashes] from [peer]. Returns hash → received?.
     */
    suspend fun requestFrom(peer: Peer, originalContentHashes: List<String>): Map<String, Boolean>
}
