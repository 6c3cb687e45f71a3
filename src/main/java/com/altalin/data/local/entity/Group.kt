package com.altalin.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * A group of peers, identified across devices by [syncKey]. Albums and
 * invites can point at a Group through their groupId.
 */
@Entity(
    tableName = "groups",
    indices = [Index(value = ["syncKey"], unique = true)],
)
/**
 * id is local to this database; the unique, non-null syncKey names the group everywhere.
 */
data class Group(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val syncKey: String,
    val createdAt: Instant,
)
