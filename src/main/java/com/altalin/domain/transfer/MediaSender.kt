package com.altalin.domain.transfer

/**
 * Sending side of MediaPuller: batch sends, plus a dial that moves no media.
 */
interface MediaSender {
    /**
     * Sends [requests], returning the outcome keyed by id.
     */
    suspend fun sendBatch(requests: List<OutgoingTransfer>): Map<Long, SendOutcome>

    /**
     * Dials the peer ([peerFingerprint], [peerPublicKey]) without transferring any media.
     * Returns whether the peer was reached.
     */
    suspend fun gossipOnly(peerFingerprint: String, peerPublicKey: ByteArray): Boolean
}
