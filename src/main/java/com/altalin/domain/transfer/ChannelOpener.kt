package com.altalin.domain.transfer

import com.altalin.pairing.FrameChannel

/**
 * Port for producing a transfer channel to a paired peer.
 */
interface ChannelOpener {
    /**
     * bypassRecentFailureCache defaults to false; callers opt in to bypass it.
     */
    suspend fun open(
        peerFingerprint: String,
        bypassRecentFailureCache: Boolean = false,
    ): FrameChannel?
}
