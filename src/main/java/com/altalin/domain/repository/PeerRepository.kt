package com.altalin.domain.repository

import com.altalin.data.local.entity.Peer
import kotlinx.coroutines.flow.Flow

interface PeerRepository {
    fun observeFamilyMembers(): Flow<List<Peer>>
    fun observeFamilyMembersInGroup(groupId: Long): Flow<List<Peer>>
    suspend fun addFamilyMember(displayName: String): Long
    suspend fun removeFamilyMember(peerId: Long)
    /** This device's own display name. */
    suspend fun selfDisplayName(): String?
    suspend fun setSelfDisplayName(name: String): Long
    /** This device's own avatar id, or null if none is set. */
    suspend fun selfAvatarId(): String?
    suspend fun setSelfAvatarId(avatarId: String?): Long
}
