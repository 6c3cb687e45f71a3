package com.altalin.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * A removed peer, keyed by its pairing key fingerprint, with the display
 * name it had and the time it was removed.
 */
@Entity(tableName = "removed_peers")
data class RemovedPeer(
    @PrimaryKey val fingerprint: String,
    val displayName: String? = null,
    val removedAt: Instant,
)
