/*
 * Holds an invite's id, token bytes and expiry. Equality and hashing use the token's content, so
 * two invites with equal token bytes match even when their arrays are distinct objects.
 */
package com.altalin.domain.repository

import java.time.Instant

data class NewInvite(
    val id: Long,
    val token: ByteArray,
    val expiresAt: Instant,
) {
    // Compares the token by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NewInvite) return false
        return id == other.id && token.contentEquals(other.token) && expiresAt == other.expiresAt
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + token.contentHashCode()
        result = result * 31 + expiresAt.hashCode()
        return result
    }
}
