package com.altalin.data.transfer

import androidx.room.withTransaction
import com.altalin.data.local.AltaLinDatabase
import com.altalin.data.local.dao.AlbumDao
import com.altalin.data.local.dao.AlbumMediaCrossRefDao
import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.dao.OriginalRequestDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.AlbumMediaCrossRef
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.MediaItem
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.data.media.ThumbnailStore
import com.altalin.data.repository.DefaultGroupResolver
import com.altalin.data.sync.TransferRetryPolicy
import com.altalin.domain.transfer.TransferManifest
import java.time.Clock
import java.time.Instant
import javax.inject.Inject

class RoomReceivedMediaIndexer @Inject constructor(
    private val database: AltaLinDatabase,
    private val mediaItemDao: MediaItemDao,
    private val albumDao: AlbumDao,
    private val crossRefDao: AlbumMediaCrossRefDao,
    private val originalRequestDao: OriginalRequestDao,
    private val peerDao: PeerDao,
    private val mediaTransferDao: MediaTransferDao,
    private val defaultGroupResolver: DefaultGroupResolver,
    private val clock: Clock,
    private val thumbnailStore: ThumbnailStore,
    private val syncNotifier: SyncNotifier,
) : ReceivedMediaIndexer {

    override suspend fun index(
        written: WrittenMedia,
        manifest: TransferManifest,
        senderPeerId: Long,
    ): Long {
        // Every branch assigns this, so -1 is never returned from a completed call.
        var mediaItemId = -1L
        var shouldNotify = false
        var notifyAlbumId: Long? = null
        // State is carried out of the lambda in these vars so that the notifier runs only after
        // the transaction has committed.
        database.withTransaction {
            val now = clock.instant()
            peerDao.touchLastSeen(senderPeerId, now)
            // Un fichier vient d'arriver de ce peer : il est joignable, on relance donc
            // ses transferts épuisés.
            mediaTransferDao.resumeExhaustedTransfersForPeer(
                senderPeerId,
                TransferRetryPolicy.MAX_ATTEMPTS,
                now,
            )
            val existing = mediaItemDao.getByContentHash(manifest.contentHash)
            // A thumbnail-only row for this hash is upgraded in place, so its id, album links and
            // request stay attached to the same item.
            if (existing?.localAvailability == LocalAvailability.THUMBNAIL_ONLY) {
                mediaItemId = existing.id
                mediaItemDao.promoteToFullLocal(
                    mediaItemId,
                    written.mediaStoreId,
                    written.contentUri,
                    written.sizeBytes,
                    now,
                )
                // Once the full is local, the stored thumbnail file is no longer referenced by
                // this row.
                existing.thumbnailPath?.let { thumbnailStore.delete(it) }
                // The originally-requested full is here: settle the request.
                resolveOriginalRequest(mediaItemId, now)
                // Au passage FULL_LOCAL, on rattache aussi l'appartenance à l'album.
                val attach = resolveAlbumAndAttach(mediaItemId, manifest, senderPeerId, now)
                notifyAlbumId = attach?.albumId
                // A promotion notifies only when it also added the item to an album; the item
                // itself was already known.
                shouldNotify = attach?.isNewAttach == true
                return@withTransaction
            }
            if (existing?.localAvailability == LocalAvailability.FULL_LOCAL) {
                // Deja indexe (re-envoi idempotent) — on resout tout de meme une requete en attente.
                mediaItemId = existing.id
                resolveOriginalRequest(mediaItemId, now)
                val attach = resolveAlbumAndAttach(mediaItemId, manifest, senderPeerId, now)
                notifyAlbumId = attach?.albumId
                shouldNotify = attach?.isNewAttach == true
                return@withTransaction
            }
            val item = MediaItem(
                mediaStoreId = written.mediaStoreId,
                contentUri = written.contentUri,
                displayName = manifest.displayName,
                mimeType = manifest.mimeType,
                sizeBytes = written.sizeBytes,
                dateTakenUtc = manifest.dateTakenUtcMillis?.let(Instant::ofEpochMilli),
                width = manifest.width,
                height = manifest.height,
                durationMs = manifest.durationMs,
                contentHash = manifest.contentHash,
                createdAt = now,
                updatedAt = now,
                isLocalOrigin = false,
            )
            mediaItemId = mediaItemDao.insert(item)
            val attach = resolveAlbumAndAttach(mediaItemId, manifest, senderPeerId, now)
            notifyAlbumId = attach?.albumId
            // A brand-new item always notifies, with or without an album.
            shouldNotify = true
        }
        // Hors transaction : notification une fois le commit fait.
        if (shouldNotify) syncNotifier.onNewMediaReceived(notifyAlbumId, senderPeerId)
        return mediaItemId
    }

    override suspend fun indexThumbnail(
        manifest: TransferManifest,
        thumbnailPath: String,
        thumbnailUri: String,
        senderPeerId: Long,
    ): Long {
        var mediaItemId = -1L
        var isNewItem = false
        var notifyAlbumId: Long? = null
        database.withTransaction {
            val now = clock.instant()
            peerDao.touchLastSeen(senderPeerId, now)
            mediaTransferDao.resumeExhaustedTransfersForPeer(
                senderPeerId,
                TransferRetryPolicy.MAX_ATTEMPTS,
                now,
            )
            // Keyed by the original's hash, not the thumbnail's, so that when the full later
            // arrives its contentHash matches this row in index() and the row is promoted rather
            // than duplicated.
            val existing = mediaItemDao.getByContentHash(manifest.originalContentHash)
            when {
                // The full is kept and the delivered thumbnail file is discarded; album attachment
                // still runs below.
                existing?.localAvailability == LocalAvailability.FULL_LOCAL -> {
                    // Le full est arrive avant la miniature : on garde le full, on jette la
                    // miniature apportee.
                    mediaItemId = existing.id
                    thumbnailStore.delete(thumbnailPath)
                }
                existing != null -> {
                    // Miniature deja recue : remplacement idempotent.
                    mediaItemId = existing.id
                    // The old file is deleted only when the path changed; with the same path the
                    // new thumbnail already sits there, and deleting it would remove the file just
                    // written.
                    existing.thumbnailPath?.takeIf { it != thumbnailPath }
                        ?.let { thumbnailStore.delete(it) }
                    mediaItemDao.updateThumbnail(mediaItemId, thumbnailUri, thumbnailPath, now)
                }
                else -> {
                    isNewItem = true
                    // A thumbnail has no MediaStore entry, so the id is derived from the
                    // original's hash.
                    val item = MediaItem(
                        mediaStoreId = SyntheticMediaStoreId.fromContentHash(
                            manifest.originalContentHash,
                        ),
                        contentUri = thumbnailUri,
                        displayName = manifest.displayName,
                        mimeType = manifest.mimeType,
                        sizeBytes = manifest.sizeBytes,
                        dateTakenUtc = manifest.dateTakenUtcMillis?.let(Instant::ofEpochMilli),
                        width = manifest.width,
                        height = manifest.height,
                        durationMs = manifest.durationMs,
                        contentHash = manifest.originalContentHash,
                        createdAt = now,
                        updatedAt = now,
                        localAvailability = LocalAvailability.THUMBNAIL_ONLY,
                        thumbnailPath = thumbnailPath,
                        isLocalOrigin = false,
                    )
                    mediaItemId = mediaItemDao.insert(item)
                }
            }
            val attach = resolveAlbumAndAttach(mediaItemId, manifest, senderPeerId, now)
            notifyAlbumId = attach?.albumId
            // An existing item newly linked to an album counts as new for the notification.
            if (!isNewItem && attach?.isNewAttach == true) isNewItem = true
        }
        // Notification si l'item est neuf ou vient d'etre rattache a l'album.
        if (isNewItem) syncNotifier.onNewMediaReceived(notifyAlbumId, senderPeerId)
        return mediaItemId
    }

    /**
     * Rattache le média à l'album porté par le manifest (création si inconnu).
     *
     * Résolution de l'album, par palier :
     * 1. l'album est déjà lié à cette clé de sync -> on le réutilise ;
     * 2. un album LOCAL (jamais lié) porte le même nom -> on l'adopte en liant la même
     *    clé ;
     * 3. sinon -> création, sur le groupe transporté par le manifest.
     */
    private suspend fun resolveAlbumAndAttach(
        mediaItemId: Long,
        manifest: TransferManifest,
        senderPeerId: Long,
        now: Instant,
    ): AttachResult? {
        // Without a sync key or album name there is no attach and the result is null. The early
        // return on a left album, just below, also skips the name and creation tiers, so a left
        // album never gets a replacement.
        val syncKey = manifest.albumSyncKey ?: return null
        val albumName = manifest.albumName ?: return null
        // Un album que cet appareil a quitté ne doit pas se réanimer : le média reste
        // indexé, sans rattachement.
        val albumId = albumDao.getBySyncKey(syncKey)
            ?.also { existing -> if (existing.leftAt != null) return null }
            ?.id
            ?: albumDao.getByNameWithNullSyncKey(albumName)
                ?.also { local -> albumDao.upsert(local.copy(syncKey = syncKey, updatedAt = now)) }
                ?.id
            ?: albumDao.upsert(
                Album(
                    name = albumName,
                    groupId = resolveGroupId(manifest, albumName),
                    syncKey = syncKey,
                    isSharedWithFamily = true,
                    ownerPeerId = senderPeerId,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
        // Count taken before the insert gives a 0-based append: with 3 items in the album the new
        // one gets position 3. On an ignored insert this position is unused.
        val position = crossRefDao.countInAlbum(albumId)
        val insertedRow = crossRefDao.insert(
            AlbumMediaCrossRef(
                albumId = albumId,
                mediaItemId = mediaItemId,
                addedAt = now,
                sortIndex = position,
            ),
        )
        albumDao.touchUpdatedAt(albumId, now)
        // A row id of -1 means the cross-ref already existed. The album's updatedAt is touched
        // either way.
        return AttachResult(albumId = albumId, isNewAttach = insertedRow != -1L)
    }

    /**
     * Résout le groupe porté par le manifest : la clé groupe du sender (avec le nom de
     * l'album en repli), sinon le groupe par défaut de cet appareil.
     */
    private suspend fun resolveGroupId(manifest: TransferManifest, albumName: String): Long {
        // With no group key the device's default group is used; a missing group name falls back to
        // the album name.
        val groupSyncKey = manifest.groupSyncKey
            ?: return defaultGroupResolver.resolve()
        return defaultGroupResolver.resolveBySyncKey(
            groupSyncKey,
            manifest.groupName ?: albumName,
        )
    }

    /**
     * Passe la requête d'original de ce média, s'il en existe une, à l'état RECEIVED.
     */
    private suspend fun resolveOriginalRequest(mediaItemId: Long, now: Instant) {
        // Media with no pending original request leaves nothing to settle; attemptCount is kept as
        // is.
        val existing = originalRequestDao.getByMediaItemId(mediaItemId) ?: return
        originalRequestDao.updateState(
            id = existing.id,
            state = OriginalRequestState.RECEIVED,
            attemptCount = existing.attemptCount,
            lastAttemptAt = now,
            lastError = null,
            updatedAt = now,
        )
    }

    /** [isNewAttach] : le média n'était pas encore dans l'album (INSERT OR IGNORE a agi). */
    private data class AttachResult(
        val albumId: Long,
        val isNewAttach: Boolean,
    )
}
