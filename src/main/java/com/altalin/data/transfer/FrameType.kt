package com.altalin.data.transfer

/** Frame type bytes of the encrypted frame protocol. */
object FrameType {
    /**
     * Each type needs a distinct byte, because receivers branch on this value.
     */
    const val HELLO: Byte = 0x01
    const val HELLO_ACK: Byte = 0x02

    /** Hand-off manifest. */
    const val MANIFEST: Byte = 0x03

    /** Start the chunk stream at an offset. */
    const val RESUME_FROM: Byte = 0x04

    /** One payload segment. */
    const val CHUNK: Byte = 0x05

    /** Frame accepted. */
    const val ACK: Byte = 0x06

    /** Frame rejected. */
    const val NACK: Byte = 0x07

    /** Asks the peer for one asset. */
    const val PULL_REQUEST: Byte = 0x08

    /** One pulled asset. */
    const val PULL_ASSET: Byte = 0x09

    /** Carries the sender's peer registry. */
    const val PEER_GOSSIP: Byte = 0x0A

    /**
     * The values are not in numeric order: 0x0B is ALBUM_CATALOG below.
     */
    const val GROUP_ROSTER: Byte = 0x0C

    /** Carries the local shared-album catalog. */
    const val ALBUM_CATALOG: Byte = 0x0B
}
