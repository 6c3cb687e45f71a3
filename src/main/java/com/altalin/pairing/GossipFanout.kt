package com.altalin.pairing

/**
 * Hook invoked when fingerprint gossip should be fanned out to peers.
 */
fun interface GossipFanout {
    /**
     * Starts the fan-out without waiting for it. [excludeFingerprint] names
     * the peer to leave out of the fan-out.
     */
    fun fanOutAsync(excludeFingerprint: String?)
}
