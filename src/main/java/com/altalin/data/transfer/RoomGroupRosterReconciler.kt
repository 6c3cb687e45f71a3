/*
 * Applies a received group roster to local membership: departures are handled first, then entries,
 * and duplicates in each list are dropped. A departure counts only when the sender reports its own
 * departure; it leaves a removal record and drops the matching peer-group link. An entry is added
 * only for a group the sender belongs to here, and only if no removal is recorded for that member.
 * Because departures run first, a member who departs in a payload cannot be re-added by that same
 * payload, and a sender who leaves a group loses the right to add to it.
 */
package com.altalin.data.transfer

import com.altalin.crypto.Fingerprint
import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.dao.GroupDao
import com.altalin.data.local.dao.GroupMemberRemovalDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import com.altalin.data.local.entity.GroupMemberRemoval
import com.altalin.data.local.entity.PeerGroupCrossRef
import com.altalin.domain.transfer.GroupRosterPayload
import java.time.Clock
import java.time.Instant
import javax.inject.Inject

class RoomGroupRosterReconciler @Inject constructor(
        private val groupDao: GroupDao,
        private val peerDao: PeerDao,
        private val peerGroupCrossRefDao: PeerGroupCrossRefDao,
        private val removalDao: GroupMemberRemovalDao,
        private val identity: IdentityKeyManager,
        private val clock: Clock,
) : GroupRosterReconciler {
    override suspend fun applyRoster(payload: GroupRosterPayload, senderFingerprint: String) {
        val selfFingerprint = Fingerprint.of(identity.publicKey())
        applyDepartures(payload, senderFingerprint)
        applyEntries(payload, selfFingerprint, senderFingerprint)
    }

    private suspend fun applyDepartures(payload: GroupRosterPayload, senderFingerprint: String) {
        payload.departures.distinct().forEach { departure ->
            // Only departures the sender reports for itself are accepted.
            if (departure.memberFingerprint != senderFingerprint) return@forEach
            // The removal is stored before the group and peer lookups, so it still blocks later
            // re-adds when either is not known locally.
            removalDao.insert(
                    GroupMemberRemoval(
                            groupSyncKey = departure.groupSyncKey,
                            fingerprint = departure.memberFingerprint,
                            removedAt = Instant.now(clock)
                    )
            )
            val group = groupDao.getBySyncKey(departure.groupSyncKey) ?: return@forEach
            val peer = peerDao.getByFingerprint(departure.memberFingerprint) ?: return@forEach
            peerGroupCrossRefDao.remove(peer.id, group.id)
        }
    }

    private suspend fun applyEntries(
            payload: GroupRosterPayload,
            selfFingerprint: String,
            senderFingerprint: String,
    ) {
        val sender = peerDao.getByFingerprint(senderFingerprint)
        // This is read after applyDepartures has run; an unknown sender gives an empty set, so
        // every entry is skipped.
        val senderGroupIds = sender?.let { peerGroupCrossRefDao.getGroupIdsForPeer(it.id) }.orEmpty()
        payload.entries.distinct().forEach { entry ->
            val group = groupDao.getBySyncKey(entry.groupSyncKey) ?: return@forEach
            // Only a sender that is a member of the group here may add members to it.
            if (group.id !in senderGroupIds) return@forEach
            // Members recorded as removed are not re-added.
            if (removalDao.exists(entry.groupSyncKey, entry.memberFingerprint)) return@forEach
            // This device's own fingerprint resolves through getSelf instead of a fingerprint
            // lookup.
            val peer =
                    if (entry.memberFingerprint == selfFingerprint) peerDao.getSelf()
                    else peerDao.getByFingerprint(entry.memberFingerprint)
            // Members with no local peer record are skipped silently.
            if (peer != null) {
                peerGroupCrossRefDao.insert(
                        PeerGroupCrossRef(peerId = peer.id, groupId = group.id)
                )
            }
        }
    }
}
