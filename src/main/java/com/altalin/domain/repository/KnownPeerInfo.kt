package com.altalin.domain.repository

/**
 * Minimal projection of a known peer: its public key and display name.
 *
 * `equals`/`hashCode` are overridden so the [ByteArray] field is compared
 * by content rather than by reference.
 */
data class KnownPeerInfo(
    val publicKey: ByteArray,
    val displayName: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KnownPeerInfo) return false
        return publicKey.contentEquals(other.publicKey) && displayName == other.displayName
    }

    /**
     * Hashes the key bytes by content, so instances that equals treats as equal share a hash code.
     */
    override fun hashCode(): Int = 31 * publicKey.contentHashCode() + displayName.hashCode()
}
