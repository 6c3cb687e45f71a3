/*
 * Debug actions on a peer keyed by fingerprint: transport probes and forgetting its LAN endpoint.
 */
package com.altalin.domain.debug

interface DebugPeerActions {
    suspend fun probe(peerFingerprint: String): List<TransportProbe>
    suspend fun forgetLanEndpoint(peerFingerprint: String)
}
