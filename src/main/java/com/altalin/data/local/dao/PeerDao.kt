package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.altalin.data.local.entity.Peer

import java.time.Instant

import kotlinx.coroutines.flow.Flow

@Dao
interface PeerDao {

    /**
     * REPLACE deletes and reinserts a conflicting row, so the rowid returned may differ from the
     * old id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(peer: Peer): Long

    @Delete
    suspend fun delete(peer: Peer)

    @Query("SELECT * FROM peers WHERE id = :id")
    suspend fun getById(id: Long): Peer?

    @Query("SELECT * FROM peers WHERE fingerprintHex = :fingerprint LIMIT 1")
    suspend fun getByFingerprint(fingerprint: String): Peer?

    /**
     * Update host/port/lastSeenAt for a discovered peer. Does nothing if the peer row
     * doesn't exist.
     */
    @Query(
        "UPDATE peers SET host = :host, port = :port, lastSeenAt = :now WHERE id = :peerId",
    )
    /**
     * Returns no count, so a missing peer gives no signal.
     */
    suspend fun updateLastSeen(peerId: Long, host: String, port: Int, now: Instant)

    @Query("UPDATE peers SET lastSeenAt = :now WHERE id = :peerId")
    suspend fun touchLastSeen(peerId: Long, now: Instant)

    /**
     * Matches by fingerprint, so every row with that fingerprint is cleared.
     */
    @Query("UPDATE peers SET lastSeenAt = NULL WHERE fingerprintHex = :fingerprint")
    suspend fun clearLastSeen(fingerprint: String)

    /** Delete a row stored under this device's own fingerprint. */
    @Query("DELETE FROM peers WHERE fingerprintHex = :selfFingerprint")
    suspend fun deleteGhostSelfPeer(selfFingerprint: String)

    /**
     * Unfiltered: includes self, revoked, local-only and removed peers.
     */
    @Query("SELECT * FROM peers ORDER BY displayName ASC")
    fun observeAll(): Flow<List<Peer>>

    /**
     * Active family members: not self, not cert-revoked, not local-only, not user-removed
     * (device-specific tombstone; see [RemovedPeer]).
     */
    @Query("""
        SELECT p.*
        FROM peers p
        WHERE p.isSelf = 0
          AND p.isRevoked = 0
          AND p.isLocalOnly = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprintHex = p.fingerprintHex
          )
        ORDER BY p.displayName ASC
    """)
    /**
     * Tombstones are matched by fingerprint, not id, so a removed peer stays hidden even under a
     * new row id.
     */
    suspend fun getFamilyMembers(): List<Peer>

    @Query("""
        SELECT p.*
        FROM peers p
        WHERE p.isSelf = 0
          AND p.isRevoked = 0
          AND p.isLocalOnly = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprintHex = p.fingerprintHex
          )
        ORDER BY p.displayName ASC
    """)
    /**
     * Same filter as getFamilyMembers. Keep the two queries identical.
     */
    fun observeFamilyMembers(): Flow<List<Peer>>

    /**
     * If more than one row is flagged self, which one is returned is not defined.
     */
    @Query("SELECT * FROM peers WHERE isSelf = 1 LIMIT 1")
    suspend fun getSelf(): Peer?

    /**
     * Family members without a pending transfer that is exhausted ([maxAttempts]) or dormant
     * (created at or before [dormantBefore]).
     */
    @Query("""
        SELECT p.*
        FROM peers p
        WHERE p.isSelf = 0
          AND p.isRevoked = 0
          AND p.isLocalOnly = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprintHex = p.fingerprintHex
          )
          AND NOT EXISTS (
            SELECT 1 FROM media_transfers mt
            WHERE mt.peerId = p.id
              AND mt.state = 'PENDING'
              AND (mt.attemptCount >= :maxAttempts OR mt.createdAt <= :dormantBefore)
          )
        ORDER BY p.displayName ASC
    """)
    /**
     * A single exhausted or dormant PENDING transfer hides the peer. FAILED transfers never
     * exclude it here.
     */
    suspend fun getActiveFamilyMembers(dormantBefore: Instant, maxAttempts: Int): List<Peer>

    @Query("""
        SELECT p.*
        FROM peers p
        INNER JOIN peer_group_cross_ref pgcr ON p.id = pgcr.peerId
        WHERE pgcr.groupId = :groupId
          AND p.isSelf = 0
          AND p.isRevoked = 0
          AND p.isLocalOnly = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprintHex = p.fingerprintHex
          )
          AND NOT EXISTS (
            SELECT 1 FROM media_transfers mt
            WHERE mt.peerId = p.id
              AND mt.state = 'PENDING'
              AND (mt.attemptCount >= :maxAttempts OR mt.createdAt <= :dormantBefore)
          )
        ORDER BY p.displayName ASC
    """)
    /**
     * Same rules as getActiveFamilyMembers, limited to peers linked to [groupId] through the
     * cross-ref table.
     */
    suspend fun getActiveFamilyMembersInGroup(
        groupId: Long,
        dormantBefore: Instant,
        maxAttempts: Int,
    ): List<Peer>

    /** Peers in a group. Excludes self rows and revoked certs. */
    @Query("""
        SELECT p.*
        FROM peers p
        INNER JOIN peer_group_cross_ref pgcr ON p.id = pgcr.peerId
        WHERE pgcr.groupId = :groupId
          AND p.isSelf = 0
          AND p.isRevoked = 0
          AND p.isLocalOnly = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprintHex = p.fingerprintHex
          )
        ORDER BY p.displayName ASC
    """)
    /**
     * Also drops local-only and removed peers. Unlike getActiveFamilyMembersInGroup, pending
     * transfers do not filter anyone out.
     */
    fun observeFamilyMembersInGroup(groupId: Long): Flow<List<Peer>>

    /** Apply a peer-asserted display name + avatar id to the row for [fingerprint]. Creates no
     *  row when none exists. Returns the number of rows updated. */
    @Query("UPDATE peers SET displayName = :displayName, avatarId = :avatarId WHERE fingerprintHex = :fingerprint")
    suspend fun applyPeerProfile(fingerprint: String, displayName: String, avatarId: String): Int
}
