package com.altalin.data.repository

import androidx.room.withTransaction
import com.altalin.crypto.Fingerprint
import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.AltaLinDatabase
import com.altalin.data.local.dao.AlbumMediaCrossRefDao
import com.altalin.data.local.dao.GroupDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import com.altalin.data.local.dao.RemovedPeerDao
import com.altalin.data.local.entity.MediaTransfer
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.PeerGroupCrossRef
import com.altalin.data.local.entity.TransferState
import com.altalin.data.sync.PeerDormancyPolicy
import com.altalin.data.sync.SyncStatusRecomputer
import com.altalin.data.sync.TransferRetryPolicy
import com.altalin.domain.repository.KnownPeerInfo
import com.altalin.domain.repository.PairingGroupInfo
import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.repository.SelfProfile
import com.altalin.domain.transfer.AssetKind
import java.time.Clock
import java.util.Base64
import javax.inject.Inject

/**
 * Android implementation of [PairingRepository]: persists verified peers and backfills
 * sync queue entries for media items that belong to the appropriate peer group.
 */
class PairingRepositoryImpl @Inject constructor(
    private val db: AltaLinDatabase,
    private val peerDao: PeerDao,
    private val crossRefDao: AlbumMediaCrossRefDao,
    private val mediaTransferDao: MediaTransferDao,
    private val removedPeerDao: RemovedPeerDao,
    private val peerGroupCrossRefDao: PeerGroupCrossRefDao,
    private val groupDao: GroupDao,
    private val defaultGroupResolver: DefaultGroupResolver,
    private val statusRecomputer: SyncStatusRecomputer,
    private val clock: Clock,
    private val identity: IdentityKeyManager,
) : PairingRepository {

    override suspend fun saveVerifiedPeer(
        displayName: String,
        publicKey: ByteArray,
        fingerprint: String,
        groupId: Long?,
    ): Long {
        // Lookup, upsert and both group memberships commit together, so a peer is never saved
        // without its group link.
        return db.withTransaction {
            // URL-safe Base64 without padding; knownPeersForIntroduction decodes with the matching
            // URL decoder, so both sides must change together.
            val publicKeyBase64 = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)
            val existingPeer = peerDao.getByFingerprint(fingerprint)

            // Carrying over the existing id, avatar, last-seen fields and createdAt lets
            // re-verifying a known fingerprint refresh name and key without losing them; id 0 asks
            // for a new row.
            val peer = Peer(
                id = existingPeer?.id ?: 0L,
                displayName = displayName,
                publicKeyFingerprint = fingerprint,
                publicKey = publicKeyBase64,
                isSelf = false,
                avatarId = existingPeer?.avatarId,
                lastSeenAt = existingPeer?.lastSeenAt,
                lastSeenHost = existingPeer?.lastSeenHost,
                lastSeenPort = existingPeer?.lastSeenPort,
                createdAt = existingPeer?.createdAt ?: java.time.Instant.now(clock),
            )

            val upsertId = peerDao.upsert(peer)
            // Room's upsert returns -1 when it updated an existing row instead of inserting, so
            // the id then comes from the row found by fingerprint.
            val peerId = if (upsertId == UPSERT_UPDATED_ROW_ID) existingPeer!!.id else upsertId

            // Assign peer to the specified group or fall back to default.
            val targetGroupId = groupId ?: defaultGroupResolver.resolve()
            peerGroupCrossRefDao.insert(
                PeerGroupCrossRef(peerId = peerId, groupId = targetGroupId),
            )
            // Ensure the self peer is also in this group.
            val self = peerDao.getSelf()
            // Without a self row yet, only the remote peer joins the group.
            if (self != null) {
                peerGroupCrossRefDao.insert(
                    PeerGroupCrossRef(peerId = self.id, groupId = targetGroupId),
                )
            }

            peerId
        }
    }

    override suspend fun backfillTransfersForPeer(peerId: Long, groupId: Long?): Int {
        return db.withTransaction {
            // Determine which groups to scope the backfill to.
            val scopedGroupIds = if (groupId != null) {
                listOf(groupId)
            } else {
                // If no specific group requested, scope to all groups the peer belongs to.
                peerGroupCrossRefDao.getGroupIdsForPeer(peerId)
            }

            val allPairs = crossRefDao.getAllInGroups(scopedGroupIds)
            // Also covers a peer in no groups: nothing is inserted and nothing is recomputed.
            if (allPairs.isEmpty()) return@withTransaction 0

            val now = java.time.Instant.now(clock)
            val transfers = allPairs.map { ref ->
                MediaTransfer(
                    mediaItemId = ref.mediaItemId,
                    peerId = peerId,
                    albumId = ref.albumId,
                    state = TransferState.PENDING,
                    updatedAt = now,
                    createdAt = now,
                    assetKind = AssetKind.THUMBNAIL,
                )
            }

            val rowIds = mediaTransferDao.insertOrIgnoreAll(transfers)
            // Ignored inserts report -1, so the count covers only transfers that were actually
            // new.
            val insertedCount = rowIds.count { it != INSERT_IGNORED_ROW_ID }

            // Recompute the sync status of each media item that got a new transfer row.
            rowIds.zip(allPairs)
                .filter { (rowId, _) -> rowId != INSERT_IGNORED_ROW_ID }
                .map { (_, ref) -> ref.mediaItemId }
                .forEach { statusRecomputer.recompute(it) }

            insertedCount
        }
    }

    companion object {
        /** SQLite's INSERT OR IGNORE / upsert sentinel row id meaning "no new row". */
        private const val INSERT_IGNORED_ROW_ID = -1L
        private const val UPSERT_UPDATED_ROW_ID = -1L
    }

    override suspend fun knownPeersForIntroduction(
        groupId: Long?,
        recipientFingerprint: String?,
    ): List<KnownPeerInfo> {
        val targetGroupId = groupId ?: defaultGroupResolver.resolve()
        // Only introduce peers when the recipient is a member of the target group. With no
        // recipient known, the target group is used as is.
        if (recipientFingerprint != null && !isPeerInGroup(recipientFingerprint, targetGroupId)) {
            return emptyList()
        }
        // Peers of the group that are not dormant: none with a PENDING transfer older than seven
        // days or past ten attempts. A peer just paired counts, seen or not.
        val cutoff = java.time.Instant.now(clock).minusMillis(PeerDormancyPolicy.DORMANT_AFTER_MS)
        return peerDao.getActiveFamilyMembersInGroup(targetGroupId, cutoff, TransferRetryPolicy.MAX_ATTEMPTS)
            .mapNotNull { peer ->
                peer.publicKey?.let { KnownPeerInfo(Base64.getUrlDecoder().decode(it), peer.displayName) }
            }
    }

    /** Whether the peer with [fingerprint] is a member of [groupId]. */
    private suspend fun isPeerInGroup(fingerprint: String, groupId: Long): Boolean {
        // An unknown recipient counts as a non-member, so nothing is introduced to it.
        val peer = peerDao.getByFingerprint(fingerprint) ?: return false
        return peerGroupCrossRefDao.getGroupIdsForPeer(peer.id).contains(groupId)
    }

    override suspend fun resolveGroupForPairing(pairingGroup: PairingGroupInfo?): Long {
        if (pairingGroup == null) {
            return defaultGroupResolver.resolve()
        }
        return defaultGroupResolver.resolveBySyncKey(
            pairingGroup.syncKey,
            pairingGroup.name,
        )
    }

    override suspend fun selfProfile(): SelfProfile? =
        peerDao.getSelf()?.let { SelfProfile(displayName = it.displayName, avatarId = it.avatarId) }

    override suspend fun applyPeerProfile(fingerprint: String, profile: SelfProfile): Boolean {
        // A removed peer's profile is not applied, and false is returned.
        if (removedPeerDao.contains(fingerprint)) return false
        return peerDao.applyPeerProfile(fingerprint, profile.displayName, profile.avatarId) > 0
    }

    override suspend fun introducePeers(
        peers: List<KnownPeerInfo>,
        excludeFingerprint: String?,
        groupId: Long?,
    ): Int {
        val selfFingerprint = Fingerprint.of(identity.publicKey())
        var introduced = 0
        // Duplicate keys in the list are handled once.
        for (info in peers.distinctBy { Fingerprint.of(it.publicKey) }) {
            val fingerprint = Fingerprint.of(info.publicKey)
            // Skip self and the excluded peer; removed peers are never re-added.
            if (fingerprint == selfFingerprint || fingerprint == excludeFingerprint) continue
            if (removedPeerDao.contains(fingerprint)) continue
            // Checked before saving, because the save creates the row; known peers are still
            // refreshed but are neither backfilled nor counted.
            val isNewPeer = peerDao.getByFingerprint(fingerprint) == null
            // Each save and backfill commits on its own, so a failure partway keeps the peers
            // already processed.
            val peerId = saveVerifiedPeer(info.displayName, info.publicKey, fingerprint, groupId)
            if (isNewPeer) {
                backfillTransfersForPeer(peerId, groupId)
                introduced++
            }
        }
        return introduced
    }

    override suspend fun unblock(fingerprint: String) {
        // Only lifts the block; no peer row or group membership is restored here.
        removedPeerDao.clear(fingerprint)
    }
}
