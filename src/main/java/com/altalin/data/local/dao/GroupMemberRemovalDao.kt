/*
 * Keeps removal records keyed by group sync key and fingerprint. Records are inserted, listed,
 * checked for existence and cleared per pair.
 */
package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.altalin.data.local.entity.GroupMemberRemoval

@Dao
interface GroupMemberRemovalDao {

    @Insert
    suspend fun insert(removal: GroupMemberRemoval)

    @Query("SELECT * FROM group_member_removals")
    suspend fun getAll(): List<GroupMemberRemoval>

    @Query("SELECT * FROM group_member_removals WHERE fingerprint = :fingerprint")
    suspend fun getForFingerprint(fingerprint: String): List<GroupMemberRemoval>

    @Query(
        "DELETE FROM group_member_removals " +
            "WHERE group_sync_key = :groupSyncKey AND fingerprint = :fingerprint",
    )
    suspend fun clear(groupSyncKey: String, fingerprint: String)

    @Query(
        "SELECT EXISTS(SELECT 1 FROM group_member_removals " +
            "WHERE group_sync_key = :groupSyncKey AND fingerprint = :fingerprint)",
    )
    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    suspend fun exists(groupSyncKey: String, fingerprint: String): Boolean
}
