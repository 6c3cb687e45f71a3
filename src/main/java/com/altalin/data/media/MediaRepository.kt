package com.altalin.data.media

import androidx.room.withTransaction
import com.altalin.data.local.AltaLinDatabase
import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.dao.OriginalRequestDao
import com.altalin.data.local.entity.MediaItem
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.diagnostics.DiagnosticsLog
import java.io.IOException
import java.time.Clock
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/** Maps a scanned record into a fresh, un-synced [MediaItem]. */
private fun ScannedMedia.toNewMediaItem(now: Instant): MediaItem = MediaItem(
    mediaStoreId = mediaStoreId,
    contentUri = contentUri,
    displayName = displayName,
    mimeType = mimeType,
    sizeBytes = sizeBytes,
    dateTakenUtc = dateTakenUtc,
    width = width,
    height = height,
    durationMs = durationMs,
    createdAt = now,
    updatedAt = now,
)

/**
 * Keeps the local Room index in sync with MediaStore. A scan pulls the delta since the
 * stored watermark, merges it into the index by MediaStore id, promotes matching
 * thumbnail-only rows when their original reappears on the device, and prunes rows whose
 * MediaStore id no longer exists.
 */
class MediaRepository @Inject constructor(
    private val database: AltaLinDatabase,
    private val mediaItemDao: MediaItemDao,
    private val originalRequestDao: OriginalRequestDao,
    private val dataSource: MediaStoreDataSource,
    private val scanStateStore: ScanStateStore,
    private val mediaContentHasher: MediaContentHasher,
    private val thumbnailStore: ThumbnailStore,
    private val clock: Clock,
) : MediaLibrary {

    /** All indexed media items. */
    override fun observeMedia(): Flow<List<MediaItem>> = mediaItemDao.observeAll()

    /** Indexed media items that are shared. */
    override fun observeSharedMedia(): Flow<List<MediaItem>> = mediaItemDao.observeSharedMedia()

    /** Resolves a MediaStore id to its indexed row, or null if the index doesn't have it. */
    override suspend fun resolveByMediaStoreId(mediaStoreId: Long): MediaItem? =
        mediaItemDao.getByMediaStoreId(mediaStoreId)

    /** Equivalent to [scanAndReconcile], discarding its result. */
    override suspend fun refresh() {
        scanAndReconcile()
    }

    /** Clears the stored watermark before scanning, so the scan re-pulls everything. */
    override suspend fun forceFullRescan() {
        scanStateStore.clearWatermark()
        scanAndReconcile()
    }

    /** Device albums as reported by MediaStoreDataSource.queryDeviceAlbums. */
    override suspend fun getDeviceAlbums(): List<DeviceAlbum> = dataSource.queryDeviceAlbums()

    /**
     * Every MediaStore id the device reports inside [bucketId]. If some of them aren't
     * indexed yet, refreshes the index first, and runs a full rescan (see
     * [forceFullRescan]) as a last resort. Returns MediaStore's ids either way.
     */
    override suspend fun getAlbumMediaStoreIds(bucketId: Long): List<Long> {
        val onDevice = dataSource.queryMediaStoreIdsInAlbum(bucketId)
        if (allIndexed(onDevice)) return onDevice

        refresh()
        if (allIndexed(onDevice)) return onDevice

        // The result is not rechecked after the full rescan; MediaStore's ids are returned even if
        // some remain unindexed.
        forceFullRescan()
        return onDevice
    }

    private suspend fun allIndexed(onDevice: List<Long>): Boolean {
        // An empty album counts as fully indexed and triggers no refresh.
        if (onDevice.isEmpty()) return true
        var indexedCount = 0
        // Counts are summed per chunk so large albums stay within the per-query id limit.
        for (chunk in onDevice.chunked(MAX_IDS_PER_QUERY)) {
            indexedCount += mediaItemDao.getExistingMediaStoreIds(chunk).size
        }
        return indexedCount == onDevice.size
    }

    /**
     * Pulls the MediaStore delta since the stored watermark and reconciles it into the
     * local index: known rows get their metadata refreshed, new rows are either promoted
     * into a matching thumbnail-only row or inserted, and indexed rows whose MediaStore id
     * is gone are pruned.
     *
     * The whole merge runs in one transaction; thumbnails superseded by a promotion are
     * deleted only after it commits, and the watermark advances last.
     */
    suspend fun scanAndReconcile(): ScanResult {
        val since = scanStateStore.getWatermark()
        val scan = dataSource.queryDelta(since)
        // The delta only carries changed items, so pruning needs the full set of ids MediaStore
        // still has.
        val currentMediaStoreIds = dataSource.queryAllMediaStoreIds()
        // One timestamp is shared by every row touched in this scan.
        val scannedAt = clock.instant()
        // Matching hashes file contents, so it is resolved before the transaction opens and
        // applied inside it.
        val promotions = resolveRediscoveredOriginals(scan.items)

        var inserted = 0
        var updated = 0
        var pruned = 0
        val supersededThumbnails = mutableListOf<String>()

        database.withTransaction {
            for (item in scan.items) {
                val refreshed = mediaItemDao.updateScannedMetadata(
                    item.mediaStoreId,
                    item.contentUri,
                    item.displayName,
                    item.mimeType,
                    item.sizeBytes,
                    item.dateTakenUtc,
                    item.width,
                    item.height,
                    item.durationMs,
                    scannedAt,
                )
                // Zero rows updated means no indexed row carries this MediaStore id yet.
                if (refreshed == 0) {
                    val promoteInto = promotions[item.mediaStoreId]
                    if (promoteInto != null) {
                        promote(promoteInto, item, scannedAt, supersededThumbnails)
                        updated++
                    } else {
                        mediaItemDao.insert(item.toNewMediaItem(scannedAt))
                        inserted++
                    }
                } else {
                    updated++
                }
            }

            val indexedIds = mediaItemDao.getAllMediaStoreIds().filterNotNull().toSet()
            // Ids indexed but no longer reported by MediaStore, including any this scan just
            // inserted if MediaStore dropped them meanwhile.
            val deletedIds = (indexedIds - currentMediaStoreIds).toList()
            for (chunk in deletedIds.chunked(MAX_IDS_PER_QUERY)) {
                pruned += mediaItemDao.deleteByMediaStoreIds(chunk)
            }
        }
        // Only after the transaction commits, so a failed write never loses a thumbnail
        // the old index still references.
        supersededThumbnails.forEach { thumbnailStore.delete(it) }

        // Advance only after the merge is committed.
        scanStateStore.setWatermark(scan.newWatermark)
        return ScanResult(inserted, updated, pruned)
    }

    /**
     * Maps scanned items not yet in the index to unclaimed thumbnail-only rows with the
     * same display name and content hash.
     */
    private suspend fun resolveRediscoveredOriginals(items: List<ScannedMedia>): Map<Long, MediaItem> {
        val promotions = LinkedHashMap<Long, MediaItem>()
        // A thumbnail-only row can be claimed by only one scanned item per scan; when two items
        // share a name and hash, the first in scan order wins and the other is inserted as new.
        val claimed = LinkedHashSet<Long>()
        for (item in items) {
            // Items already indexed are refreshed by the metadata update instead of being matched.
            if (mediaItemDao.getByMediaStoreId(item.mediaStoreId) != null) continue
            val candidates = mediaItemDao.getThumbnailOnlyByDisplayName(item.displayName)
                .filter { it.id !in claimed }
            // Hashing happens only when a name candidate exists, so new files without one are
            // never read here.
            if (candidates.isEmpty()) continue
            val hash = hashOrNull(item.contentUri) ?: continue
            val match = candidates.firstOrNull { it.contentHash == hash } ?: continue
            claimed += match.id
            promotions[item.mediaStoreId] = match
        }
        return promotions
    }

    private suspend fun hashOrNull(contentUri: String): String? = try {
        mediaContentHasher.hash(contentUri).hex
    } catch (e: IOException) {
        // Unreadable file: it gets indexed as a new row instead of being matched.
        DiagnosticsLog.w(TAG, "scan: can't read $contentUri to match it; indexing as new", e)
        null
    } catch (e: SecurityException) {
        DiagnosticsLog.w(TAG, "scan: can't read $contentUri to match it; indexing as new", e)
        null
    }

    private suspend fun promote(
        match: MediaItem,
        item: ScannedMedia,
        scannedAt: Instant,
        supersededThumbnails: MutableList<String>,
    ) {
        mediaItemDao.promoteToFullLocal(match.id, item.mediaStoreId, item.contentUri, item.sizeBytes, scannedAt)
        // The row now points at MediaStore's own copy of the file.
        mediaItemDao.markAsLocalOrigin(match.id)
        // A row without a thumbnail path leaves nothing to delete after commit.
        match.thumbnailPath?.let(supersededThumbnails::add)
        resolveOriginalRequest(match.id, scannedAt)
    }

    /** Marks the item's original request, if any, as received now that its file is on this device. */
    private suspend fun resolveOriginalRequest(mediaItemId: Long, now: Instant) {
        val request = originalRequestDao.getByMediaItemId(mediaItemId) ?: return
        // An already received request keeps its timestamps unchanged.
        if (request.state == OriginalRequestState.RECEIVED) return

        // The attempt count is carried over unchanged; only the state and timestamps move.
        originalRequestDao.updateState(
            id = request.id,
            state = OriginalRequestState.RECEIVED,
            attemptCount = request.attemptCount,
            lastAttemptAt = now,
            lastError = null,
            updatedAt = now,
        )
    }

    private companion object {
        /** Maximum number of ids bound in a single DAO query. */
        const val MAX_IDS_PER_QUERY = 900
        const val TAG = "MediaRepository"
    }
}
