package com.altalin.data.transfer

import com.altalin.domain.transfer.PeerEndpoint

/**
 * Tiered "where is this peer right now" resolver.
 *
 * Attempt order: the cached endpoint is probed first; only if it is missing or no longer
 * answers do we fall back to discovery. [PeerLocationSource.CACHE] means the cached endpoint
 * answered the probe; [PeerLocationSource.DISCOVERY] means discovery found it;
 * [PeerLocationSource.NONE] means neither tier found it.
 *
 * The probe and the discovery are injected as lambdas.
 */
class PeerLocationResolver {
    suspend fun resolve(
        cachedEndpoint: PeerEndpoint?,
        probe: suspend (PeerEndpoint) -> Boolean,
        discover: suspend () -> PeerEndpoint?,
    ): PeerLocationOutcome {
        // Short-circuit: probe is never called when there is no cached endpoint, and a failed
        // probe falls through to discovery rather than returning.
        if (cachedEndpoint != null && probe(cachedEndpoint)) {
            return PeerLocationOutcome(cachedEndpoint, PeerLocationSource.CACHE)
        }
        val found = discover()
        return if (found != null) {
            PeerLocationOutcome(found, PeerLocationSource.DISCOVERY)
        } else {
            // The endpoint is null only in this case, so a NONE source always comes with a null
            // endpoint.
            PeerLocationOutcome(null, PeerLocationSource.NONE)
        }
    }
}
