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
    @Query("SELECT * FROM groups WHERE syncKey = :syncKey")
    suspend fun getBySyncKey(syncKey: String): Group?

    /** All groups, default first then newest. */
    @Query("SELECT * FROM groups ORDER BY isDefault DESC, createdAt DESC")
    suspend fun getAll(): List<Group>

    /**
     * isDefault DESC puts the default group (1) first, and newer createdAt breaks ties. getAll
     * uses the same order.
     */
    @Query("SELECT * FROM groups ORDER BY isDefault DESC, createdAt DESC")
    fun observeAll(): Flow<List<Group>>

    /**
     * Id of the default group (null if there is none).
     */
    @Query("SELECT id FROM groups WHERE isDefault = 1 LIMIT 1")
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
