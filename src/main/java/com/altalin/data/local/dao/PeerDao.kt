package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert

import com.altalin.data.local.entity.Peer

import java.time.Instant

import kotlinx.coroutines.flow.Flow

@Dao
interface PeerDao {

    /**
     * Upsert updates a conflicting row in place and then returns -1 instead of its id.
     */
    @Upsert
    suspend fun upsert(peer: Peer): Long

    @Delete
    suspend fun delete(peer: Peer)

    @Query("SELECT * FROM peers WHERE id = :id")
    suspend fun getById(id: Long): Peer?

    @Query("SELECT * FROM peers WHERE public_key_fingerprint = :fingerprint LIMIT 1")
    suspend fun getByFingerprint(fingerprint: String): Peer?

    /**
     * Update host/port/lastSeenAt for a discovered peer. Does nothing if the peer row
     * doesn't exist.
     */
    @Query(
        "UPDATE peers SET last_seen_host = :host, last_seen_port = :port, last_seen_at = :now WHERE id = :peerId",
    )
    /**
     * Returns no count, so a missing peer gives no signal.
     */
    suspend fun updateLastSeen(peerId: Long, host: String, port: Int, now: Instant)

    @Query("UPDATE peers SET last_seen_at = :now WHERE id = :peerId")
    suspend fun touchLastSeen(peerId: Long, now: Instant)

    /**
     * Matches by fingerprint, so every row with that fingerprint is cleared.
     */
    @Query("UPDATE peers SET last_seen_host = NULL, last_seen_port = NULL, last_seen_at = NULL WHERE public_key_fingerprint = :fingerprint")
    suspend fun clearLastSeen(fingerprint: String)

    /** Delete a row stored under this device's own fingerprint. */
    @Query("DELETE FROM peers WHERE public_key_fingerprint = :selfFingerprint")
    suspend fun deleteGhostSelfPeer(selfFingerprint: String)

    /**
     * Unfiltered: includes self and removed peers.
     */
    @Query("SELECT * FROM peers ORDER BY display_name ASC")
    fun observeAll(): Flow<List<Peer>>

    /**
     * Active family members: not self, not user-removed
     * (device-specific tombstone; see [RemovedPeer]).
     */
    @Query("""
        SELECT p.*
        FROM peers p
        WHERE p.is_self = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprint = p.public_key_fingerprint
          )
        ORDER BY p.display_name ASC
    """)
    /**
     * Tombstones are matched by fingerprint, not id, so a removed peer stays hidden even under a
     * new row id.
     */
    suspend fun getFamilyMembers(): List<Peer>

    @Query("""
        SELECT p.*
        FROM peers p
        WHERE p.is_self = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprint = p.public_key_fingerprint
          )
        ORDER BY p.display_name ASC
    """)
    /**
     * Same filter as getFamilyMembers. Keep the two queries identical.
     */
    fun observeFamilyMembers(): Flow<List<Peer>>

    /**
     * If more than one row is flagged self, which one is returned is not defined.
     */
    @Query("SELECT * FROM peers WHERE is_self = 1 LIMIT 1")
    suspend fun getSelf(): Peer?

    /**
     * Family members without a pending transfer that is exhausted ([maxAttempts]) or dormant
     * (created at or before [dormantBefore]).
     */
    @Query("""
        SELECT p.*
        FROM peers p
        WHERE p.is_self = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprint = p.public_key_fingerprint
          )
          AND NOT EXISTS (
            SELECT 1 FROM media_transfers mt
            WHERE mt.peer_id = p.id
              AND mt.state = 'PENDING'
              AND (mt.attempt_count >= :maxAttempts OR mt.created_at <= :dormantBefore)
          )
        ORDER BY p.display_name ASC
    """)
    /**
     * A single exhausted or dormant PENDING transfer hides the peer. FAILED transfers never
     * exclude it here.
     */
    suspend fun getActiveFamilyMembers(dormantBefore: Instant, maxAttempts: Int): List<Peer>

    @Query("""
        SELECT p.*
        FROM peers p
        INNER JOIN peer_group_cross_ref pgcr ON p.id = pgcr.peer_id
        WHERE pgcr.group_id = :groupId
          AND p.is_self = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprint = p.public_key_fingerprint
          )
          AND NOT EXISTS (
            SELECT 1 FROM media_transfers mt
            WHERE mt.peer_id = p.id
              AND mt.state = 'PENDING'
              AND (mt.attempt_count >= :maxAttempts OR mt.created_at <= :dormantBefore)
          )
        ORDER BY p.display_name ASC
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

    /** Up to [maxPeers] peers of a group seen since [seenCutoff], most recent first. Excludes self
     *  rows and removed peers. */
    @Query("""
        SELECT p.* FROM peers p
        INNER JOIN peer_group_cross_ref pgcr ON p.id = pgcr.peer_id
        WHERE pgcr.group_id = :groupId AND p.is_self = 0
          AND NOT EXISTS (SELECT 1 FROM removed_peers rp WHERE rp.fingerprint = p.public_key_fingerprint)
          AND p.last_seen_at >= :seenCutoff
        ORDER BY p.last_seen_at DESC
        LIMIT :maxPeers
    """)
    suspend fun getRecentFamilyMembersInGroup(groupId: Long, seenCutoff: Instant, maxPeers: Int): List<Peer>

    /** Peers in a group. Excludes self rows. */
    @Query("""
        SELECT p.*
        FROM peers p
        INNER JOIN peer_group_cross_ref pgcr ON p.id = pgcr.peer_id
        WHERE pgcr.group_id = :groupId
          AND p.is_self = 0
          AND NOT EXISTS (
            SELECT 1 FROM removed_peers rp WHERE rp.fingerprint = p.public_key_fingerprint
          )
        ORDER BY p.display_name ASC
    """)
    /**
     * Also drops removed peers. Unlike getActiveFamilyMembersInGroup, pending
     * transfers do not filter anyone out.
     */
    fun observeFamilyMembersInGroup(groupId: Long): Flow<List<Peer>>

    /** Apply a peer-asserted display name + avatar id to the row for [fingerprint]. Creates no
     *  row when none exists. Returns the number of rows updated. */
    @Query("UPDATE peers SET display_name = :displayName, avatar_id = :avatarId WHERE public_key_fingerprint = :fingerprint")
    suspend fun applyPeerProfile(fingerprint: String, displayName: String, avatarId: String?): Int
}
