package com.altalin.data.relay

/**
 * Source of the fingerprints of peers whose crypto is exhausted.
 * Queried at call time rather than captured once.
 */
interface ExhaustedPeerFingerprintsProvider {
    /**
     * The result may differ between calls, so callers should not cache it.
     */
    suspend fun get(): List<String>
}
