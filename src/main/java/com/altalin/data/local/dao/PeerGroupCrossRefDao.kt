/*
 * Manages the links between peers and groups. Links are added with duplicates ignored, removed per
 * pair, and read either as the group ids of a peer or the peer ids of a group.
 */
package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.altalin.data.local.entity.PeerGroupCrossRef

import kotlinx.coroutines.flow.Flow

@Dao
interface PeerGroupCrossRefDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(crossRef: PeerGroupCrossRef): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(crossRefs: List<PeerGroupCrossRef>): List<Long>

    /**
     * Removes only the link; neither the peer nor the group row is deleted, and a missing pair is
     * a no-op.
     */
    @Query("DELETE FROM peer_group_cross_ref WHERE peer_id = :peerId AND group_id = :groupId")
    suspend fun remove(peerId: Long, groupId: Long)

    /**
     * Emits again on any change to the link table.
     */
    @Query("SELECT group_id FROM peer_group_cross_ref WHERE peer_id = :peerId")
    fun observeGroupIdsForPeer(peerId: Long): Flow<List<Long>>

    @Query("SELECT peer_id FROM peer_group_cross_ref WHERE group_id = :groupId")
    suspend fun getPeerIdsForGroup(groupId: Long): List<Long>

    @Query("SELECT group_id FROM peer_group_cross_ref WHERE peer_id = :peerId")
    suspend fun getGroupIdsForPeer(peerId: Long): List<Long>
}
