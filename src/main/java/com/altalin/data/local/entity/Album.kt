package com.altalin.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * syncKey is unique, yet SQLite lets any number of albums hold a null syncKey; groupId is indexed
 * for per-group lookups.
 */
@Entity(
    tableName = "albums",
    indices = [
        Index(value = ["syncKey"], unique = true),
        Index(value = ["groupId"]),
    ],
)
data class Album(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val syncKey: String? = null,
    val isSharedWithFamily: Boolean = false,
    val coverMediaItemId: Long? = null,
    val ownerPeerId: Long? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val leftAt: Instant? = null,
    val groupId: Long? = null,
)
