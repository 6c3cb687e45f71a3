package com.altalin.data.transfer

/**
 * A known peer as the transfer sessions need it: its local row id and its raw public key.
 */
data class KnownPeer(
    val peerId: Long,
    val publicKey: ByteArray,
) {
    // The public key is compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KnownPeer) return false
        return peerId == other.peerId && publicKey.contentEquals(other.publicKey)
    }

    override fun hashCode(): Int = peerId.hashCode() * 31 + publicKey.contentHashCode()
}
