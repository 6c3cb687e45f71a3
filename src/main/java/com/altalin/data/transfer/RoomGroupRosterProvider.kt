/*
 * Builds the group roster to send to one peer, covering only the groups that peer is linked to.
 * Each listed member yields an entry pairing the group's sync key with the member's fingerprint,
 * unless a removal is recorded for that pair. Missing groups or peers, and non-self members
 * without a fingerprint, are skipped. Departures list every removal recorded against this device's
 * own fingerprint.
 */
package com.altalin.data.transfer

import com.altalin.crypto.Fingerprint
import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.dao.GroupDao
import com.altalin.data.local.dao.GroupMemberRemovalDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import com.altalin.domain.transfer.GroupRosterDeparture
import com.altalin.domain.transfer.GroupRosterEntry
import com.altalin.domain.transfer.GroupRosterPayload

import javax.inject.Inject

class RoomGroupRosterProvider @Inject constructor(
    private val groupDao: GroupDao,
    private val peerGroupCrossRefDao: PeerGroupCrossRefDao,
    private val peerDao: PeerDao,
    private val removalDao: GroupMemberRemovalDao,
    private val identity: IdentityKeyManager,
) : GroupRosterProvider {

    override suspend fun localRoster(peerId: Long): GroupRosterPayload {
        val sharedGroupIds = peerGroupCrossRefDao.getGroupIdsForPeer(peerId)
        val selfFp = Fingerprint.of(identity.publicKey())
        val entries = ArrayList<GroupRosterEntry>()
        for (groupId in sharedGroupIds) {
            val group = groupDao.getById(groupId) ?: continue
            val memberPeers = peerGroupCrossRefDao.getPeerIdsForGroup(groupId)
            for (memberId in memberPeers) {
                val member = peerDao.getById(memberId) ?: continue
                // The self row takes the fingerprint derived from the identity public key, so it
                // is listed even if its stored fingerprint is null.
                val fingerprint: String = if (member.isSelf) {
                    selfFp
                } else {
                    member.publicKeyFingerprint ?: continue
                }
                if (removalDao.exists(group.syncKey, fingerprint)) continue
                entries += GroupRosterEntry(group.syncKey, fingerprint)
            }
        }
        // Remocoes registradas sobre MIM (meu fingerprint), enviadas como saidas.
        val departures = removalDao.getForFingerprint(selfFp).map {
            // Every departure carries selfFp, paired with the removal's group sync key.
            GroupRosterDeparture(it.groupSyncKey, selfFp)
        }
        return GroupRosterPayload(entries, departures)
    }
}
