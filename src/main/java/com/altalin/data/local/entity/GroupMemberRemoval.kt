package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.time.Instant

/**
 * One record per (group, fingerprint) pair: the member with [fingerprint]
 * was removed from the group whose Group.syncKey is [groupSyncKey].
 */
@Entity(
    tableName = "group_member_removals",
    primaryKeys = ["group_sync_key", "fingerprint"],
)
/**
 * Keyed by the group's syncKey, not Group.id, so no local Group row is required.
 */
data class GroupMemberRemoval(
    @ColumnInfo(name = "group_sync_key") val groupSyncKey: String,
    val fingerprint: String,
    @ColumnInfo(name = "removed_at") val removedAt: Instant,
)
