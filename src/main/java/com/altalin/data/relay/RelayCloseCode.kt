package com.altalin.data.relay

/**
 * WebSocket close codes used by the relay.
 */
object RelayCloseCode {
    /** `4408`: wake timeout. */
    const val WAKE_TIMEOUT = 4408

    /** `4401`: authentication failure. */
    const val AUTH = 4401

    /** `4404`: the peer is not connected. */
    const val PEER_OFFLINE = 4404

    /** `4409`: another socket already holds this channel. */
    const val CHANNEL_TAKEN = 4409
}
