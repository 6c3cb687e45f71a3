package com.altalin.data.local.entity

import java.time.Instant

/**
 * A peer row; id defaults to 0, and key, avatar and last-seen fields default to null.
 */
data class Peer(
    val id: Long = 0,
    val displayName: String,
    val publicKeyFingerprint: String? = null,
    val publicKey: String? = null,
    val isSelf: Boolean = false,
    val avatarId: String? = null,
    val lastSeenAt: Instant? = null,
    /** Last known address where this peer could be reached, if any. */
    val lastSeenHost: String? = null,
    val lastSeenPort: Int? = null,
    val createdAt: Instant,
)
