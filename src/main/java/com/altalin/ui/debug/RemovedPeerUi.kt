package com.altalin.ui.debug

/**
 * A removed peer, as shown on the debug screen.
 */
data class RemovedPeerUi(
    /** Shortened form of the peer's fingerprint. */
    val fingerprintShort: String,
    val displayName: String?,
    /** Relative time label for when the peer was removed. */
    val removedRelative: String,
)
