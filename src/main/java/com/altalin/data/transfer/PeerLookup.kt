package com.altalin.data.transfer

/** Minimal lookup of known peers by fingerprint. */
interface PeerLookup {
    /** Returns the peer whose fingerprint matches, or `null`. */
    suspend fun byFingerprint(fingerprint: String): KnownPeer?
}
