package com.altalin.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Owner-side record of an invite token, with its expiry, claim, consumption
 * and revocation times.
 *
 * [groupId] points at the [Group] that this invite belongs to, if any.
 */
@Entity(tableName = "invites")
data class Invite(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val token: String,
    val label: String? = null,
    val createdAt: Instant,
    val expiresAt: Instant,
    val claimedAt: Instant? = null,
    val consumedAt: Instant? = null,
    val consumedByFingerprint: String? = null,
    val consumedByDisplayName: String? = null,
    val revokedAt: Instant? = null,
    val groupId: Long? = null,
)
