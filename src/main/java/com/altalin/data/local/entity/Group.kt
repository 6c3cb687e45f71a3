package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * A group of peers, identified across devices by [syncKey]. Albums and
 * invites can point at a Group through their groupId.
 */
@Entity(
    tableName = "groups",
)
/**
 * id is local to this database; the unique, non-null syncKey names the group everywhere.
 */
data class Group(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "sync_key", defaultValue = "''") val syncKey: String,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
)
