/*
 * Adds and removes family-member peers and keeps the user's own self peer, doing each write inside
 * one Room transaction. New members and the self row are linked to the group that
 * defaultGroupResolver returns, so a peer row and its group link are committed or rolled back
 * together. Removing a peer that has a key fingerprint first records that fingerprint with the
 * peer's name and the removal time. Both self setters build an updated copy of the existing self
 * row, or a new one, and pass it to a shared helper that upserts it and links it. All timestamps
 * come from the injected clock.
 */
package com.altalin.data.repository

import androidx.room.withTransaction
import com.altalin.data.local.AltaLinDatabase
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import com.altalin.data.local.dao.RemovedPeerDao
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.PeerGroupCrossRef
import com.altalin.data.local.entity.RemovedPeer
import com.altalin.domain.repository.PeerRepository
import java.time.Clock
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class PeerRepositoryImpl @Inject constructor(
    private val db: AltaLinDatabase,
    private val peerDao: PeerDao,
    private val removedPeerDao: RemovedPeerDao,
    private val peerGroupCrossRefDao: PeerGroupCrossRefDao,
    private val defaultGroupResolver: DefaultGroupResolver,
    private val clock: Clock,
) : PeerRepository {

    override fun observeFamilyMembers(): Flow<List<Peer>> =
        peerDao.observeFamilyMembers()

    override fun observeFamilyMembersInGroup(groupId: Long): Flow<List<Peer>> =
        peerDao.observeFamilyMembersInGroup(groupId)

    /**
     * Returns the id that upsert gives the new row. The name is trimmed first, and each timestamp
     * reads the clock separately.
     */
    override suspend fun addFamilyMember(displayName: String): Long =
        db.withTransaction {
            val peerId = peerDao.upsert(
                Peer(
                    displayName = displayName.trim(),
                    lastSeenAt = Instant.now(clock),
                    createdAt = Instant.now(clock),
                ),
            )
            val familyGroupId = defaultGroupResolver.resolve()
            peerGroupCrossRefDao.insert(
                PeerGroupCrossRef(peerId = peerId, groupId = familyGroupId),
            )
            peerId
        }

    override suspend fun removeFamilyMember(peerId: Long): Unit =
        db.withTransaction {
            // An unknown id ends the transaction without changing anything.
            val peer = peerDao.getById(peerId) ?: return@withTransaction
            // Peers without a fingerprint are deleted and leave no removed-peer record.
            peer.publicKeyFingerprint?.let { fingerprint ->
                removedPeerDao.upsert(
                    RemovedPeer(
                        fingerprint = fingerprint,
                        displayName = peer.displayName,
                        removedAt = Instant.now(clock),
                    ),
                )
            }
            peerDao.delete(peer)
        }

    override suspend fun selfDisplayName(): String? =
        peerDao.getSelf()?.displayName

    /**
     * Example: a name of "  Ana " is stored as "Ana". If there is no self row yet, a new one is
     * created with isSelf set. Returns the self peer's id.
     */
    override suspend fun setSelfDisplayName(name: String): Long =
        db.withTransaction {
            val trimmed = name.trim()
            val existing = peerDao.getSelf()
            val row =
                existing?.copy(displayName = trimmed)
                    ?: Peer(
                        displayName = trimmed,
                        isSelf = true,
                        lastSeenAt = Instant.now(clock),
                        createdAt = Instant.now(clock),
                    )
            ensureSelfInDefaultGroup(existing, row)
        }

    override suspend fun selfAvatarId(): String? =
        peerDao.getSelf()?.avatarId

    /**
     * Passing null clears the avatar. If there is no self row yet, one is created with an empty
     * display name.
     */
    override suspend fun setSelfAvatarId(avatarId: String?): Long =
        db.withTransaction {
            val existing = peerDao.getSelf()
            val row =
                existing?.copy(avatarId = avatarId)
                    ?: Peer(
                        displayName = "",
                        isSelf = true,
                        avatarId = avatarId,
                        lastSeenAt = Instant.now(clock),
                        createdAt = Instant.now(clock),
                    )
            ensureSelfInDefaultGroup(existing, row)
        }

    /**
     * Runs inside the caller's transaction. existing must be the row that row was copied from, so
     * that its id can be used when upsert reports an update.
     */
    private suspend fun ensureSelfInDefaultGroup(
        existing: Peer?,
        row: Peer,
    ): Long {
        val upserted = peerDao.upsert(row)
        // Upsert returns -1 when an existing row was updated; fall back to the existing id.
        val peerId =
            if (upserted == -1L) {
                existing!!.id
            } else {
                upserted
            }
        // The group link is inserted on every call, including when an existing self row is only
        // updated.
        val familyGroupId = defaultGroupResolver.resolve()
        peerGroupCrossRefDao.insert(
            PeerGroupCrossRef(peerId = peerId, groupId = familyGroupId),
        )
        return peerId
    }

    private companion object {
        const val UPSERT_UPDATED_ROW_ID = -1L
    }
}
