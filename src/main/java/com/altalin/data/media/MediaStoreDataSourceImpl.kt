/*
 * Reads image and video rows from the external MediaStore and turns them into change deltas, ID
 * sets and folder albums. queryDelta runs queryCollection over both entries of COLLECTIONS and
 * returns a watermark that the caller passes back on the next call. On R and later that watermark
 * is the volume generation; before R it is a DATE_MODIFIED value. Every public method runs its
 * ContentResolver queries on Dispatchers.IO. The Cursor extensions at the end turn a missing
 * column (index -1) or a null cell into an empty, zero or null value.
 */
package com.altalin.data.media

import android.content.Context
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.annotation.RequiresApi

import dagger.hilt.android.qualifiers.ApplicationContext

import java.time.Instant
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries images and video from the external MediaStore volume
 * using a per-collection URI and projection.
 */
class MediaStoreDataSourceImpl @Inject constructor(
    @ApplicationContext private val context: Context,
) : MediaStoreDataSource {

    /**
     * Builds a projection for one collection, keeps only rows newer than the watermark, and passes
     * each mapped row with its DATE_MODIFIED to onRow; the function is inline, so onRow's body
     * runs inside the cursor loop.
     */
    private inline fun queryCollection(
        collection: Collection,
        sinceWatermark: Long?,
        onRow: (ScannedMedia, Long) -> Unit,
    ) {
        val takenCol = collection.dateTakenColumn
        val durationCol = collection.durationColumn
        // Every collection gets the same eight base columns, and a collection with a duration
        // column gets it as a ninth.
        val projectionList = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            add(takenCol)
            add(MediaStore.MediaColumns.WIDTH)
            add(MediaStore.MediaColumns.HEIGHT)
            if (durationCol != null) add(durationCol)
        }
        val projection = projectionList.toTypedArray()

        // A null watermark means a full scan with no selection; a watermark of 1200 on R gives
        // "generation_modified > ?" with ["1200"], so a row at exactly 1200 is excluded.
        val (selection, args) = if (sinceWatermark == null) {
            null to null
        } else {
            // The column compared here must match what queryDelta stores as nextWatermark: the
            // generation on R and later, DATE_MODIFIED before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "${MediaStore.MediaColumns.GENERATION_MODIFIED} > ?" to
                    arrayOf(sinceWatermark.toString())
            } else {
                "${MediaStore.MediaColumns.DATE_MODIFIED} > ?" to
                    arrayOf(sinceWatermark.toString())
            }
        }

        // A null cursor means this collection adds no rows; rows are returned oldest-modified
        // first.
        context.contentResolver.query(
            collection.contentUri,
            projection,
            selection,
            args,
            "${MediaStore.MediaColumns.DATE_MODIFIED} ASC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val modifiedCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            // Taken date, size fields and duration use getColumnIndex, not the throwing variant,
            // so an absent column gives -1 and the helpers below return null for it.
            val takenIndex = cursor.getColumnIndex(takenCol)
            val widthCol = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val heightCol = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            val durationIndex = durationCol?.let { cursor.getColumnIndex(it) } ?: -1

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                // DATE_MODIFIED is read apart from ScannedMedia because it only feeds the pre-R
                // watermark; a null cell counts as 0.
                val modified = cursor.getLongOrZero(modifiedCol)
                onRow(
                    ScannedMedia(
                        mediaStoreId = id,
                        contentUri = ContentUris.withAppendedId(collection.contentUri, id).toString(),
                        displayName = cursor.getStringOrEmpty(nameCol),
                        mimeType = cursor.getStringOrEmpty(mimeCol),
                        sizeBytes = cursor.getLongOrZero(sizeCol),
                        dateTakenUtc = cursor.getMillisAsInstant(takenIndex),
                        width = cursor.getIntOrNull(widthCol),
                        height = cursor.getIntOrNull(heightCol),
                        durationMs = if (durationIndex >= 0) cursor.getLongOrNull(durationIndex) else null,
                    ),
                    modified,
                )
            }
        }
    }

    /**
     * Collects changed rows from both collections into one list, images before video, and computes
     * the watermark for the next call.
     */
    override suspend fun queryDelta(sinceWatermark: Long?): MediaQueryResult =
        withContext(Dispatchers.IO) {
            val mediaFiles = mutableListOf<ScannedMedia>()
            // Seeding from the old watermark keeps it unchanged before R when no rows come back; a
            // null watermark starts at 0.
            var maxModified = sinceWatermark ?: 0L
            // Read before the queries, so rows changed while they run are in the next delta.
            val generationBefore =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) currentGeneration() else 0L
            for (collection in COLLECTIONS) {
                queryCollection(collection, sinceWatermark) { item, modified ->
                    mediaFiles.add(item)
                    // Before R, a watermark of 40 and rows modified at 50, 80 and 70 give a next
                    // watermark of 80.
                    if (modified > maxModified) maxModified = modified
                }
            }

            // On R and later the next watermark is the volume generation read before the
            // collections are queried, not the largest row value seen.
            val nextWatermark = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Generational counter (external volume), not DATE_MODIFIED.
                generationBefore
            } else {
                // The largest DATE_MODIFIED among the returned rows, or the incoming watermark if
                // there were none.
                maxModified
            }
            MediaQueryResult(mediaFiles, nextWatermark)
        }

    /**
     * Gathers every row ID from both collections with no selection; the set keeps each distinct ID
     * once and has no order.
     */
    override suspend fun queryAllMediaStoreIds(): Set<Long> = withContext(Dispatchers.IO) {
        val ids = HashSet<Long>()
        for (collection in COLLECTIONS) {
            context.contentResolver.query(
                collection.contentUri,
                arrayOf(MediaStore.MediaColumns._ID),
                null,
                null,
                null,
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                while (cursor.moveToNext()) ids.add(cursor.getLong(idCol))
            }
        }
        ids
    }

    override suspend fun queryDeviceAlbums(): List<DeviceAlbum> = withContext(Dispatchers.IO) {
        // MediaStore has no aggregating query across IDs, so walk every media
        // row of every collection and group by its bucket in a single map.
        // Rows come newest-first, so the first row seen for a bucket becomes
        // the album's cover.
        val albumsByBucketId = mutableMapOf<Long, MutableAlbum>()
        for (collection in COLLECTIONS) {
            context.contentResolver.query(
                collection.contentUri,
                arrayOf(
                    MediaStore.MediaColumns._ID,
                    BUCKET_ID,
                    BUCKET_DISPLAY_NAME,
                ),
                "$BUCKET_ID IS NOT NULL",
                null,
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val bucketIdCol = cursor.getColumnIndex(BUCKET_ID)
                val bucketNameCol = cursor.getColumnIndex(BUCKET_DISPLAY_NAME)
                // Without a bucket column this collection adds no albums, and the loop moves on to
                // the next collection.
                if (bucketIdCol < 0) return@use
                while (cursor.moveToNext()) {
                    // The selection already asks for a non-null bucket, and this check also skips
                    // any null bucket that gets through.
                    if (cursor.isNull(bucketIdCol)) continue
                    val bucketId = cursor.getLong(bucketIdCol)
                    val existing = albumsByBucketId[bucketId]
                    if (existing == null) {
                        // Only the first, newest row of a bucket sets the cover, so a bucket first
                        // seen among images keeps an image cover even when its videos are newer.
                        val mediaStoreId = cursor.getLong(idCol)
                        // A null or empty bucket name becomes "Unnamed folder".
                        albumsByBucketId[bucketId] = MutableAlbum(
                            name = cursor.getStringOrEmpty(bucketNameCol).ifEmpty { "Unnamed folder" },
                            count = 1,
                            coverUri = ContentUris.withAppendedId(collection.contentUri, mediaStoreId)
                                .toString(),
                        )
                    } else {
                        // The map is shared across both collections, so a bucket's count adds its
                        // images and its videos.
                        existing.count += 1
                    }
                }
            }
        }
        // mutableMapOf keeps insertion order and sortedByDescending is stable, so albums with
        // equal counts stay in the order their buckets were first seen.
        albumsByBucketId.map { (bucketId, album) ->
            DeviceAlbum(
                bucketId = bucketId,
                name = album.name,
                itemCount = album.count,
                coverUri = album.coverUri,
            )
        }.sortedByDescending { it.itemCount }
    }

    /**
     * Returns the bucket's image IDs newest first, followed by its video IDs newest first; the two
     * lists are joined, not merged into one order.
     */
    override suspend fun queryMediaStoreIdsInAlbum(bucketId: Long): List<Long> =
        withContext(Dispatchers.IO) {
            val ids = ArrayList<Long>()
            for (collection in COLLECTIONS) {
                context.contentResolver.query(
                    collection.contentUri,
                    arrayOf(MediaStore.MediaColumns._ID),
                    "$BUCKET_ID = ?",
                    arrayOf(bucketId.toString()),
                    "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
                )?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    while (cursor.moveToNext()) ids.add(cursor.getLong(idCol))
                }
            }
            ids
        }

    /**
     * Reads the primary external volume's generation counter; queryDelta calls it only when the
     * SDK is R or later.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun currentGeneration(): Long =
        MediaStore.getGeneration(context, MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /**
     * Pairs a collection URI with the column names that its cursor is read with.
     */
    private data class Collection(
        val contentUri: Uri,
        /** MediaStore column name safe to use with this collection's cursor. */
        val dateTakenColumn: String,
        /** null if the collection has no per-row duration column (image collection). */
        val durationColumn: String?,
    )

    /**
     * Holds an album's running state while rows are scanned; only count changes after creation.
     */
    private class MutableAlbum(val name: String, var count: Int, val coverUri: String)

    private companion object {
        // Bucket columns are named by raw strings and shared by the album queries.
        const val BUCKET_ID = "bucket_id"
        const val BUCKET_DISPLAY_NAME = "bucket_display_name"

        /** Images first, then video. */
        val COLLECTIONS = listOf(
            Collection(
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                dateTakenColumn = MediaStore.Images.Media.DATE_TAKEN,
                durationColumn = null,
            ),
            Collection(
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                dateTakenColumn = MediaStore.Video.Media.DATE_TAKEN,
                durationColumn = MediaStore.Video.Media.DURATION,
            ),
        )
    }
}

/**
 * Each helper returns its default when the index is negative or the cell is null, so missing
 * columns never throw.
 */
private fun Cursor.getStringOrEmpty(col: Int): String =
    if (col < 0 || isNull(col)) "" else getString(col) ?: ""

private fun Cursor.getLongOrZero(col: Int): Long =
    if (col < 0 || isNull(col)) 0L else getLong(col)

private fun Cursor.getLongOrNull(col: Int): Long? =
    if (col < 0 || isNull(col)) null else getLong(col)

private fun Cursor.getIntOrNull(col: Int): Int? =
    if (col < 0 || isNull(col)) null else getInt(col)

private fun Cursor.getMillisAsInstant(col: Int): Instant? {
    if (col < 0 || isNull(col)) return null
    val millis = getLong(col)
    // A stored value of 0 or less is treated as no taken date, so 0 gives null rather than the
    // epoch.
    return if (millis > 0) Instant.ofEpochMilli(millis) else null
}
