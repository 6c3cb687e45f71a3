/*
 * Room entity for a known peer, including the local device itself when isSelf is true. It stores
 * key material, avatar, the last-seen time and the last reachable address.
 */
package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * No index is declared, so neither displayName nor publicKeyFingerprint is kept unique. An id of 0
 * lets Room generate one on insert. lastSeenHost and lastSeenPort are each nullable on their own.
 */
@Entity(tableName = "peers")
data class Peer(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "display_name") val displayName: String,
    @ColumnInfo(name = "public_key_fingerprint") val publicKeyFingerprint: String? = null,
    @ColumnInfo(name = "public_key") val publicKey: String? = null,
    @ColumnInfo(name = "is_self") val isSelf: Boolean = false,
    @ColumnInfo(name = "avatar_id") val avatarId: String? = null,
    @ColumnInfo(name = "last_seen_at") val lastSeenAt: Instant? = null,
    /** Last known address where this peer could be reached, if any. */
    @ColumnInfo(name = "last_seen_host") val lastSeenHost: String? = null,
    @ColumnInfo(name = "last_seen_port") val lastSeenPort: Int? = null,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
)
