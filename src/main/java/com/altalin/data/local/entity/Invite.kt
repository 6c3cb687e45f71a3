package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Owner-side record of an invite token, with its expiry, claim, consumption
 * and revocation times.
 *
 * [groupId] points at the [Group] that this invite belongs to, if any.
 */
@Entity(
    tableName = "invites",
    indices = [Index(value = ["token"], unique = true), Index(value = ["group_id"])],
    foreignKeys = [ForeignKey(Group::class, ["id"], ["group_id"], onDelete = ForeignKey.SET_NULL)],
)
data class Invite(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val token: String,
    val label: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "expires_at") val expiresAt: Instant,
    @ColumnInfo(name = "claimed_at") val claimedAt: Instant? = null,
    @ColumnInfo(name = "consumed_at") val consumedAt: Instant? = null,
    @ColumnInfo(name = "consumed_by_fingerprint") val consumedByFingerprint: String? = null,
    @ColumnInfo(name = "consumed_by_display_name") val consumedByDisplayName: String? = null,
    @ColumnInfo(name = "revoked_at") val revokedAt: Instant? = null,
    @ColumnInfo(name = "group_id") val groupId: Long? = null,
)
