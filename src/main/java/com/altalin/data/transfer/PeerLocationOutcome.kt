package com.altalin.data.transfer

import com.altalin.domain.transfer.PeerEndpoint

/** The resolved [PeerEndpoint] plus which tier produced it. */
data class PeerLocationOutcome(val endpoint: PeerEndpoint?, val source: PeerLocationSource)
