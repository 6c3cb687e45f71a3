package com.altalin.data.media

import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.MediaItem
import com.altalin.data.transfer.MediaStoreWriter
import com.altalin.diagnostics.DiagnosticsLog
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Clock
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of [PickedMediaImporter]. Sequence:
 *
 * ```
 *   1. Try resolveByMediaStoreId on the media library
 *   2. Retry resolveByMediaStoreId after a media refresh
 *   3. Query displayName + mimeType, then sizeBytes
 *   4. If we have a sizeBytes, try getByDisplayNameAndSize
 *   5. Hash the URI's content via MediaContentHasher → contentHash
 *   6. Try getByContentHash → return existing if FULL_LOCAL
 *   7. Backfill any rows of the same size with NULL contentHash
 *      and return the one whose hash matches
 *   8. Stream the bytes into MediaStore via MediaStoreWriter
 *   9. Insert a new MediaItem with contentHash stamped
 * ```
 */
class PickedMediaImporterImpl @Inject constructor(
    private val pickedUriReader: PickedUriReader,
    private val mediaStoreWriter: MediaStoreWriter,
    private val mediaItemDao: MediaItemDao,
    private val mediaLibrary: MediaLibrary,
    private val mediaContentHasher: MediaContentHasher,
    private val clock: Clock,
) : PickedMediaImporter {

    override suspend fun import(uriString: String): Long? = withContext(Dispatchers.IO) {
        try {
            // Only URIs matching MEDIA_STORE_URI_PATTERN get the id lookup. Other URIs, or a miss
            // here, go to the copy path.
            extractMediaStoreId(uriString)?.let { mediaStoreId ->
                resolveExisting(mediaStoreId)?.let { return@withContext it }
            }
            copyAsNewMediaItem(uriString)
        } catch (e: SecurityException) {
            DiagnosticsLog.w(TAG, "import: SecurityException for $uriString", e)
            null
        } catch (e: IOException) {
            DiagnosticsLog.w(TAG, "import: IOException for $uriString", e)
            null
        }
    }

    private suspend fun resolveExisting(mediaStoreId: Long): Long? {
        mediaLibrary.resolveByMediaStoreId(mediaStoreId)?.let { return it.id }
        return try {
            // A SecurityException from the refresh or the retry yields null, so import falls back
            // to copying instead of failing.
            mediaLibrary.refresh()
            mediaLibrary.resolveByMediaStoreId(mediaStoreId)?.id
        } catch (e: SecurityException) {
            null
        }
    }

    @Throws(FileNotFoundException::class)
    private suspend fun copyAsNewMediaItem(uriString: String): Long? {
        val (displayName, mimeType) = pickedUriReader.queryNameAndMime(uriString)
            ?: run {
                DiagnosticsLog.w(TAG, "import: queryNameAndMime returned null for $uriString")
                return null
            }
        // An unknown size skips the name-and-size check and goes straight to hashing.
        pickedUriReader.querySize(uriString)?.let { size ->
            mediaItemDao.getByDisplayNameAndSize(displayName, size)?.let { existing ->
                return existing.id
            }
        }

        val hashed = mediaContentHasher.hash(uriString)
        // A hash match counts only while the row is FULL_LOCAL. Otherwise the search continues and
        // may end in a fresh copy.
        findExistingByHash(hashed.hex)?.let { return it.id }
        backfillHashAndFindMatch(hashed)?.let { return it.id }

        val input = pickedUriReader.openInputStream(uriString)
            ?: run {
                DiagnosticsLog.w(TAG, "import: openInputStream returned null for $uriString")
                return null
            }
        // use closes the picked stream even if the write throws.
        val written = input.use { stream ->
            mediaStoreWriter.write(displayName, mimeType, stream)
        }

        val now = Instant.now(clock)
        val row = MediaItem(
            mediaStoreId = written.mediaStoreId,
            contentUri = written.contentUri,
            displayName = displayName,
            mimeType = mimeType,
            sizeBytes = written.sizeBytes,
            contentHash = hashed.hex,
            createdAt = now,
            updatedAt = now,
            isLocalOrigin = true,
        )
        return mediaItemDao.insert(row)
    }

    private suspend fun findExistingByHash(hash: String): MediaItem? {
        val candidate = mediaItemDao.getByContentHash(hash) ?: return null
        return candidate.takeIf { it.localAvailability == LocalAvailability.FULL_LOCAL }
    }

    /**
     * Finds rows without a contentHash whose [MediaItem.sizeBytes] equals
     * the picked content's and hashes each one to confirm whether it's the
     * exact same content. Returns the matching row if found. Backfills
     * `contentHash` on every candidate it hashes.
     */
    private suspend fun backfillHashAndFindMatch(hashed: HashedAsset): MediaItem? {
        // All backfilled rows in one call share this timestamp.
        val now = Instant.now(clock)
        val candidates = mediaItemDao.getBySizeWithoutContentHash(hashed.sizeBytes)
        for (candidate in candidates) {
            val candidateHash = mediaContentHasher.hash(candidate.contentUri).hex
            // Every candidate hashed is passed to setContentHashIfNull, not just the match, so
            // later imports of that size find it by hash. The loop stops at the first match, so
            // any remaining candidates stay unhashed.
            mediaItemDao.setContentHashIfNull(candidate.id, candidateHash, now)
            if (candidateHash == hashed.hex) {
                return candidate
            }
        }
        return null
    }

    /**
     * Pulls the numeric MediaStore id out of
     * `content://media/external[_primary]/(images|video)/media/N` URIs.
     * Anything else returns `null`.
     */
    private fun extractMediaStoreId(uriString: String): Long? =
        MEDIA_STORE_URI_PATTERN.matchEntire(uriString)?.groupValues?.get(1)?.toLongOrNull()

    private companion object {
        const val TAG = "PickedMediaImporterImpl"
        // Anchored and digits only. An id too large for Long fails toLongOrNull and gives null.
        val MEDIA_STORE_URI_PATTERN =
            Regex("""^content://media/external(?:_primary)?/(?:images|video)/media/(\d+)$""")
    }
}
