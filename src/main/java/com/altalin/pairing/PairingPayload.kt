package com.altalin.pairing

/**
 * Structured QR payload used for pairing.
 *
 * Besides the peer's public key it carries:
 *  - an optional LAN address ([host]/[port]), and
 *  - a [token] used by the handshake to authorise pairing.
 *
 * The wire format is a pipe-delimited string:
 *   `v|pub|token|host|port|name`
 *
 * When [host]/[port] are null they're encoded as an empty string and `0`.
 * See [PairingPayloadCodec].
 */
data class PairingPayload(
    val version: Int,
    val publicKey: ByteArray,
    val token: ByteArray,
    val host: String?,
    val port: Int?,
    val displayName: String,
) {
    // Byte arrays are compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PairingPayload) return false
        return version == other.version &&
            publicKey.contentEquals(other.publicKey) &&
            token.contentEquals(other.token) &&
            host == other.host &&
            port == other.port &&
            displayName == other.displayName
    }

    /**
     * Must stay consistent with equals: the byte arrays hash by content, so equal payloads held in
     * distinct arrays hash alike. A null host or port adds 0, the same as an empty host or port 0,
     * which only makes their hashes collide.
     */
    override fun hashCode(): Int {
        var result = version
        result = result * 31 + publicKey.contentHashCode()
        result = result * 31 + token.contentHashCode()
        result = result * 31 + (host?.hashCode() ?: 0)
        result = result * 31 + (port ?: 0)
        result = result * 31 + displayName.hashCode()
        return result
    }
}
