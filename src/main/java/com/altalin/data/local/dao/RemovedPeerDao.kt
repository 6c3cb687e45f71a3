package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.altalin.data.local.entity.RemovedPeer

import kotlinx.coroutines.flow.Flow

@Dao
interface RemovedPeerDao {

    @Query("SELECT * FROM removed_peers ORDER BY removed_at DESC")
    fun observeAll(): Flow<List<RemovedPeer>>

    @Query("SELECT EXISTS(SELECT 1 FROM removed_peers WHERE fingerprint = :fingerprint)")
    suspend fun contains(fingerprint: String): Boolean

    /**
     * Upsert updates a conflicting tombstone instead of failing, so removing a peer twice is
     * harmless.
     */
    @Upsert
    suspend fun upsert(removedPeer: RemovedPeer)

    /**
     * Clearing the tombstone makes the peer eligible again for PeerDao's family queries.
     */
    @Query("DELETE FROM removed_peers WHERE fingerprint = :fingerprint")
    suspend fun clear(fingerprint: String)
}
