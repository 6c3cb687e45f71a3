package com.altalin.domain.transfer

/** Resolves a pinned peer to its current endpoint. */
interface PeerLocator {
    suspend fun invalidate(peerFingerprint: String)
    /**
     * Nullable, so callers must handle a peer with no endpoint.
     */
    suspend fun locate(peerFingerprint: String): PeerEndpoint?
}
