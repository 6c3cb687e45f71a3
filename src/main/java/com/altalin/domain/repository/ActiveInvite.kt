package com.altalin.domain.repository

import java.time.Instant

/**
 * Snapshot of an active invite, including its raw `token` bytes.
 *
 * `equals`/`hashCode` are overridden so the byte array is compared by content
 * rather than by reference.
 */
data class ActiveInvite(
    val id: Long,
    val label: String?,
    val createdAt: Instant,
    val expiresAt: Instant,
    val token: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActiveInvite) return false
        return id == other.id &&
            label == other.label &&
            createdAt == other.createdAt &&
            expiresAt == other.expiresAt &&
            token.contentEquals(other.token)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // A null label hashes as 0, so two invites with null labels still hash alike.
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + expiresAt.hashCode()
        // Must hash by content to match contentEquals in equals; an array's default hashCode is
        // per instance.
        result = 31 * result + token.contentHashCode()
        return result
    }
}
