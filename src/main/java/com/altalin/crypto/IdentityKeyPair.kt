package com.altalin.crypto

/**
 * A device's long-term identity keypair.
 * Held in memory as plain byte arrays; persistence is delegated to an [IdentityKeyStore].
 */
data class IdentityKeyPair(
    val publicKey: ByteArray,
    val privateKey: ByteArray,
) {
    /**
     * Compares array contents, because the data-class default would compare ByteArray references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdentityKeyPair) return false
        return publicKey.contentEquals(other.publicKey) && privateKey.contentEquals(other.privateKey)
    }

    /**
     * Content-based, to stay consistent with equals.
     */
    override fun hashCode(): Int = publicKey.contentHashCode() * 31 + privateKey.contentHashCode()
}
