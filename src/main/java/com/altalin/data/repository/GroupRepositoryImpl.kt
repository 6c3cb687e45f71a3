/*
 * Manages local groups in Room: observing, creating, renaming, leaving and looking up a group's
 * sync key and name. Each method that writes runs its checks and writes inside one database
 * transaction. A new group gets a random UUID sync key and, when a self peer exists, the self peer
 * as its first member. Leaving stores a removal tombstone keyed by the group's sync key and this
 * device's identity-key fingerprint, then deletes the group row.
 */
package com.altalin.data.repository

import androidx.room.withTransaction
import com.altalin.crypto.Fingerprint
import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.AltaLinDatabase
import com.altalin.data.local.dao.GroupDao
import com.altalin.data.local.dao.GroupMemberRemovalDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import com.altalin.data.local.entity.Group
import com.altalin.data.local.entity.GroupMemberRemoval
import com.altalin.data.local.entity.PeerGroupCrossRef
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.repository.PairingGroupInfo
import java.time.Clock
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * Group repository backed by Room.
 */
@Singleton
class GroupRepositoryImpl
    /**
     * Both createdAt and removedAt come from the injected clock rather than the system time.
     */
    @Inject
    constructor(
        private val database: AltaLinDatabase,
        private val groupDao: GroupDao,
        private val peerDao: PeerDao,
        private val peerGroupCrossRefDao: PeerGroupCrossRefDao,
        private val removalDao: GroupMemberRemovalDao,
        private val identity: IdentityKeyManager,
        private val clock: Clock,
    ) : GroupRepository {

        override fun observeGroups(): Flow<List<Group>> = groupDao.observeAll()

        override suspend fun createGroup(name: String): Long = database.withTransaction {
            // The Long returned by upsert is used as the new group's id and is what createGroup
            // returns.
            val groupId =
                groupDao.upsert(
                    Group(
                        name = name.trim(),
                        syncKey = UUID.randomUUID().toString(),
                        createdAt = Instant.now(clock),
                    ),
                )
            // The creator is a member of the group.
            val selfId = peerDao.getSelf()?.id
            // With no self peer row yet, the group is created with no members.
            if (selfId != null) {
                peerGroupCrossRefDao.insert(PeerGroupCrossRef(peerId = selfId, groupId = groupId))
            }
            groupId
        }

        override suspend fun getGroupInfo(groupId: Long): PairingGroupInfo? =
            groupDao.getById(groupId)?.let { PairingGroupInfo(it.syncKey, it.name) }

        override suspend fun renameGroup(
            groupId: Long,
            name: String,
        ): Boolean = database.withTransaction {
            val trimmed = name.trim()
            // Whitespace-only names are rejected, so "  " trims to empty and returns false without
            // writing.
            if (trimmed.isEmpty()) return@withTransaction false
            // An unknown id returns false rather than issuing an update.
            groupDao.getById(groupId) ?: return@withTransaction false
            groupDao.updateName(groupId, trimmed)
            true
        }

        override suspend fun leaveGroup(groupId: Long): Boolean = database.withTransaction {
            val groups = groupDao.getAll()
            val group = groups.firstOrNull { it.id == groupId } ?: return@withTransaction false
            // Leaving is refused when one group or none is stored, so this never removes the last
            // local group.
            if (groups.size <= 1) return@withTransaction false
            // Record our own removal as a tombstone before deleting the group locally.
            removalDao.insert(
                GroupMemberRemoval(
                    groupSyncKey = group.syncKey,
                    fingerprint = Fingerprint.of(identity.publicKey()),
                    removedAt = Instant.now(clock),
                ),
            )
            // The delete follows the tombstone insert inside the same transaction.
            groupDao.deleteById(groupId)
            true
        }
    }
