package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.altalin.data.local.entity.Group

import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {

    /**
     * REPLACE deletes a conflicting row before inserting, so fields not set in [group] are not
     * kept from the old row. Returns the rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(group: Group): Long

    @Query("SELECT * FROM groups WHERE id = :id")
    suspend fun getById(id: Long): Group?

    /** Lookup by the group's sync identity key. */
    @Query("SELECT * FROM groups WHERE sync_key = :syncKey")
    suspend fun getBySyncKey(syncKey: String): Group?

    /** All groups, default first then newest. */
    @Query("SELECT * FROM groups ORDER BY id = (SELECT id FROM groups ORDER BY created_at ASC, id ASC LIMIT 1) DESC, created_at DESC")
    suspend fun getAll(): List<Group>

    /**
     * The default group (the oldest one) comes first, then newest createdAt first. getAll uses
     * the same order.
     */
    @Query("SELECT * FROM groups ORDER BY id = (SELECT id FROM groups ORDER BY created_at ASC, id ASC LIMIT 1) DESC, created_at DESC")
    fun observeAll(): Flow<List<Group>>

    /**
     * Id of the default group, the oldest one (null if there is none).
     */
    @Query("SELECT id FROM groups ORDER BY created_at ASC, id ASC LIMIT 1")
    suspend fun getDefaultGroupId(): Long?

    /** Rename a group (the default group is immutable — callers must guard). */
    @Query("UPDATE groups SET name = :name WHERE id = :id")
    suspend fun updateName(id: Long, name: String)

    /**
     * Deletes a group. The member peers themselves are not removed by this. The default group
     * cannot be deleted; callers must guard that.
     */
    @Query("DELETE FROM groups WHERE id = :id")
    suspend fun deleteById(id: Long)
}
