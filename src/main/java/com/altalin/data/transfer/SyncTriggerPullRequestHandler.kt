package com.altalin.data.transfer

import androidx.room.withTransaction
import com.altalin.data.local.AltaLinDatabase
import com.altalin.data.local.dao.AlbumDao
import com.altalin.data.local.dao.AlbumMediaCrossRefDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import com.altalin.data.local.entity.MediaTransfer
import com.altalin.domain.sync.SyncTrigger
import com.altalin.domain.transfer.AssetKind
import java.time.Clock
import java.time.Instant
import javax.inject.Inject

/**
 * Data-layer [PullRequestHandler] that enqueues a THUMBNAIL-kind transfer
 * to the requester for every item currently in the album, skipping
 * duplicates via insertOrIgnoreAll, and then requests a sync.
 */
class SyncTriggerPullRequestHandler
@Inject
constructor(
    private val database: AltaLinDatabase,
    private val albumDao: AlbumDao,
    private val crossRefDao: AlbumMediaCrossRefDao,
    private val mediaTransferDao: MediaTransferDao,
    private val peerGroupCrossRefDao: PeerGroupCrossRefDao,
    private val syncTrigger: SyncTrigger,
    private val clock: Clock,
) : PullRequestHandler {
    override suspend fun onPullRequest(albumSyncKey: String, requesterPeerId: Long) {
        // Set inside the transaction and read after it, so a sync is requested only once the
        // transfers are committed, never for a refused pull.
        var shouldSync = false
        database.withTransaction {
            // An unknown sync key or an album already left ends the pull silently, with nothing
            // enqueued and no sync.
            val album = albumDao.getBySyncKey(albumSyncKey) ?: return@withTransaction
            if (album.leftAt != null) return@withTransaction

            // When the album is tagged with a group, the
            // pull is only valid if the requester is a current
            // member; a non-member's pull is refused.
            val groupId = album.groupId
            if (groupId != null) {
                val peerGroups = peerGroupCrossRefDao.getGroupIdsForPeer(requesterPeerId)
                if (groupId !in peerGroups) return@withTransaction
            }

            // One timestamp is shared by every row in this batch.
            val now = Instant.now(clock)
            val mediaIds = crossRefDao.getMediaIdsForAlbum(album.id)
            val transfers =
                mediaIds.map { mediaId ->
                    MediaTransfer(
                        mediaItemId = mediaId,
                        peerId = requesterPeerId,
                        albumId = album.id,
                        createdAt = now,
                        updatedAt = now,
                        assetKind = AssetKind.THUMBNAIL,
                    )
                }
            // Rows that already exist are skipped, so repeated pulls add no duplicates. An empty
            // album inserts nothing but still requests a sync.
            mediaTransferDao.insertOrIgnoreAll(transfers)
            shouldSync = true
        }
        if (shouldSync) {
            syncTrigger.requestSync()
        }
    }
}
