package com.altalin.data.local.entity

import androidx.room.ColumnInfo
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
    @ColumnInfo(name = "display_name") val displayName: String? = null,
    @ColumnInfo(name = "removed_at") val removedAt: Instant,
)
