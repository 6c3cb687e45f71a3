package com.altalin.domain.repository

import com.altalin.data.local.entity.Group
import kotlinx.coroutines.flow.Flow

/**
 * Group CRUD plus the pair-screen's group-info probe.
 */
interface GroupRepository {
    /** Creates a new group and returns its id. */
    suspend fun createGroup(name: String): Long

    /** Every group — backs the groups list. */
    fun observeGroups(): Flow<List<Group>>

    /**
     * Renames [groupId] to [name]. Returns whether the rename succeeded.
     */
    suspend fun renameGroup(groupId: Long, name: String): Boolean

    /**
     * Leaves group [groupId]. Returns whether the group was left.
     */
    suspend fun leaveGroup(groupId: Long): Boolean

    /**
     * The identity fields the pair screen needs for [groupId], or null if
     * they aren't available.
     */
    suspend fun getGroupInfo(groupId: Long): PairingGroupInfo?
}
