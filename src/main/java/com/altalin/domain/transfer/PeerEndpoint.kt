package com.altalin.domain.transfer

/** A peer's last-known network coordinates. */
data class PeerEndpoint(val host: String, val port: Int)
