/*
 * Keeps albums, their media links, album-scoped thumbnail transfers and per-media sync status in
 * step in the Room database. Each multi-step write runs in one transaction, so a thrown error
 * undoes all of its steps together. Sharing appends cross-reference rows, creates one transfer per
 * media item and recent peer, and then recomputes each touched item. Removing or leaving deletes
 * the links and that album's transfers before the same recompute. Reads are DAO Flows, and the
 * cover Flow switches to the last listed media item whenever the album's id list changes.
 */
package com.altalin.data.repository

import androidx.room.withTransaction
import com.altalin.data.local.AltaLinDatabase
import com.altalin.data.local.dao.AlbumDao
import com.altalin.data.local.dao.AlbumMediaCrossRefDao
import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.AlbumMediaCrossRef
import com.altalin.data.local.entity.MediaTransfer
import com.altalin.data.local.relation.AlbumWithMedia
import com.altalin.data.sync.PeerDormancyPolicy
import com.altalin.data.sync.SyncStatusRecomputer
import com.altalin.domain.model.ShareResult
import com.altalin.domain.repository.AlbumCover
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.transfer.AssetKind
import java.time.Clock
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Album and album-media operations.
 *
 * Sharing media into an album also enqueues a thumbnail [MediaTransfer] for every active Family
 * member of the album's group at the time of the share.
 */
class AlbumRepositoryImpl
    /**
     * Every timestamp below is taken from the injected clock, so a fixed clock gives fixed
     * createdAt, updatedAt, addedAt and leftAt values.
     */
    @Inject
    constructor(
        private val database: AltaLinDatabase,
        private val albumDao: AlbumDao,
        private val crossRefDao: AlbumMediaCrossRefDao,
        private val peerDao: PeerDao,
        private val mediaTransferDao: MediaTransferDao,
        private val mediaItemDao: MediaItemDao,
        private val statusRecomputer: SyncStatusRecomputer,
        private val defaultGroupResolver: DefaultGroupResolver,
        private val clock: Clock,
    ) : AlbumRepository {

        override fun observeAlbums(): Flow<List<Album>> = albumDao.observeAll()

        // Returns whatever albumDao.upsert returns for the new row. The name is trimmed, and each
        // call gets a fresh random syncKey. The default group is resolved inside the same
        // transaction as the write.
        override suspend fun createAlbum(
            name: String,
            groupId: Long?,
        ): Long =
            database.withTransaction {
                val now = Instant.now(clock)
                albumDao.upsert(
                    Album(
                        name = name.trim(),
                        syncKey = UUID.randomUUID().toString(),
                        isSharedWithFamily = true,
                        createdAt = now,
                        updatedAt = now,
                        // Without an explicit group the album goes to the default one.
                        groupId = groupId ?: defaultGroupResolver.resolve(),
                    ),
                )
            }

        // A name that trims to empty, such as "   ", returns early and leaves both the name and
        // updatedAt untouched. This is a single update, so it runs without a transaction.
        override suspend fun renameAlbum(
            albumId: Long,
            name: String,
        ) {
            val trimmed = name.trim()
            if (trimmed.isEmpty()) return
            albumDao.updateName(albumId, trimmed, Instant.now(clock))
        }

        // A missing album throws from requireNotNull and rolls back the transaction. That check
        // runs before the empty-list shortcut, so an empty list still throws for an unknown album
        // id.
        override suspend fun shareMediaIntoAlbum(
            albumId: Long,
            mediaItemIds: List<Long>,
        ): ShareResult =
            database.withTransaction {
                val album = requireNotNull(albumDao.getById(albumId)) { "No album with id=$albumId" }
                val now = Instant.now(clock)

                val distinctIds = mediaItemIds.distinct()
                if (distinctIds.isEmpty()) {
                    return@withTransaction ShareResult(
                        addedToAlbum = 0,
                        transfersCreated = 0,
                        peersTargeted = 0,
                        affectedMedia = 0,
                    )
                }

                // Add to album first, appended after the existing items.
                val startPosition = crossRefDao.countInAlbum(albumId)
                // Example: the album already holds 3 items and the ids are [7, 9], so 7 gets
                // sortIndex 3 and 9 gets sortIndex 4. If 7 was already linked, its insert comes
                // back as IGNORED and index 3 stays unused.
                val refs =
                    distinctIds.mapIndexed { index, mediaId ->
                        AlbumMediaCrossRef(
                            albumId = albumId,
                            mediaItemId = mediaId,
                            addedAt = now,
                            sortIndex = startPosition + index,
                        )
                    }
                val results = crossRefDao.insertAll(refs)
                // Counts only rows the insert actually created, so re-sharing media that is
                // already in the album adds 0.
                val addedToAlbum = results.count { it != IGNORED }

                // Recipients: up to 10 Family members of the album's group seen in the last 7 days.
                val targetPeers =
                    peerDao.getRecentFamilyMembersInGroup(
                        groupId = album.groupId ?: defaultGroupResolver.resolve(),
                        seenCutoff = now.minusMillis(PeerDormancyPolicy.DORMANT_AFTER_MS),
                        maxPeers = 10,
                    )

                // Builds the full product of media and peers: 2 media and 3 peers give 6 THUMBNAIL
                // transfers, and no peers give an empty list. Every transfer carries albumId, so
                // removeMediaFromAlbum and leaveAlbum can later find and delete it.
                val overlays =
                    distinctIds.flatMap { mediaId ->
                        targetPeers.map { peer ->
                            MediaTransfer(
                                mediaItemId = mediaId,
                                peerId = peer.id,
                                albumId = albumId,
                                createdAt = now,
                                updatedAt = now,
                                assetKind = AssetKind.THUMBNAIL,
                            )
                        }
                    }
                // Transfers that already exist come back as IGNORED, so transfersCreated can be
                // smaller than overlays.size.
                val overlaysInserted =
                    mediaTransferDao.insertOrIgnoreAll(overlays).count { it != IGNORED }

                // Recompute sharing state on every affected media item.
                distinctIds.forEach { statusRecomputer.recompute(it) }

                // Runs even when nothing new was linked or queued, so any non-empty share bumps
                // the album's updatedAt.
                albumDao.touchUpdatedAt(albumId, now)

                // peersTargeted is the number of peers found, even when all of their
                // transfers were ignored.
                ShareResult(
                    addedToAlbum = addedToAlbum,
                    transfersCreated = overlaysInserted,
                    peersTargeted = targetPeers.size,
                    affectedMedia = distinctIds.size,
                )
            }

        override fun observeAlbumWithMedia(albumId: Long): Flow<AlbumWithMedia?> =
            albumDao.observeAlbumWithMedia(albumId)

        // Remaining items keep their sortIndex values, so removing an item can leave gaps. Only
        // transfers tagged with this albumId are deleted, and transfers for the same media under
        // other albums stay. An empty list returns before updatedAt is touched.
        override suspend fun removeMediaFromAlbum(
            albumId: Long,
            mediaItemIds: List<Long>,
        ) {
            database.withTransaction {
                val distinctIds = mediaItemIds.distinct()
                if (distinctIds.isEmpty()) return@withTransaction
                for (mediaId in distinctIds) {
                    crossRefDao.remove(albumId, mediaId)
                }
                // Drop the transfers scoped to this album for the removed media.
                mediaTransferDao.deleteForAlbumAndMedia(albumId, distinctIds)
                // Recompute sharing status for every affected media item.
                distinctIds.forEach { statusRecomputer.recompute(it) }
                albumDao.touchUpdatedAt(albumId, Instant.now(clock))
            }
        }

        // flatMapLatest cancels the previous item observer each time the id list changes. Example:
        // ids [4, 8, 15] observe item 15 and report photoCount 3. If item 15 emits null, the cover
        // URI is null but the count stays 3.
        @OptIn(ExperimentalCoroutinesApi::class)
        override fun observeAlbumCover(albumId: Long): Flow<AlbumCover> =
            crossRefDao
                .observeMediaIdsForAlbum(albumId)
                .flatMapLatest { ids ->
                    // The album's last media item serves as the cover.
                    val last =
                        ids.lastOrNull() ?: return@flatMapLatest flowOf(
                            AlbumCover(photoCount = 0, coverContentUri = null),
                        )
                    mediaItemDao.observeById(last).map { item ->
                        AlbumCover(
                            photoCount = ids.size,
                            coverContentUri = item?.contentUri,
                        )
                    }
                }

        // A missing album or one whose leftAt is already set returns without changes, so calling
        // this twice has the same effect as calling it once.
        override suspend fun leaveAlbum(albumId: Long) {
            // Removes the album's media links and pending transfers, then marks the album as left.
            database.withTransaction {
                val album = albumDao.getById(albumId) ?: return@withTransaction
                if (album.leftAt != null) return@withTransaction

                // The ids must be read before clearAlbum runs; read afterwards, the list would be
                // empty and no transfers would be deleted or statuses recomputed.
                val mediaIds = crossRefDao.getMediaIdsForAlbum(albumId)
                crossRefDao.clearAlbum(albumId)
                mediaTransferDao.deleteForAlbumAndMedia(albumId, mediaIds)
                albumDao.markLeft(albumId, Instant.now(clock))
                // Recompute sharing status for every media item that was in the album.
                mediaIds.forEach { statusRecomputer.recompute(it) }
            }
        }

        // Compared against each row id returned by the insert calls to count only the rows that
        // were really written.
        private companion object {
            // Row id returned by insert-or-ignore for rows that were not inserted.
            const val IGNORED = -1L
        }
    }
