/*
 * Copies the bytes behind a content URI into a new image entry under Pictures/AltaLin, on the IO
 * dispatcher, and wraps any thrown error in a failed Result. It first reads the source size and
 * skips the copy when an entry with the same display name and folder already exists (and the same
 * size, if known). On Android Q and later the entry is created pending, filled and then published.
 * A failure after the insert deletes the entry.
 */
package com.altalin.data.media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android implementation of [MediaDownloader] using MediaStore APIs.
 */
class MediaDownloaderImpl @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : MediaDownloader {

    override suspend fun downloadToPictures(contentUri: String, displayName: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val sourceUri = Uri.parse(contentUri)
                val resolver = context.contentResolver
                // When the resolver reports no type, the entry is still inserted, labelled with
                // the fallback type.
                val mimeType = resolver.getType(sourceUri) ?: FALLBACK_MIME_TYPE
                val supportsRelativePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                val sourceSize = querySize(resolver, sourceUri)

                // Returning here yields a successful Result without copying, so repeated downloads
                // of the same file don't create duplicates.
                if (alreadyExportedTo(resolver, displayName, sourceSize)) return@runCatching

                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    if (supportsRelativePath) {
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            "${Environment.DIRECTORY_PICTURES}/$EXPORT_FOLDER",
                        )
                        // A pending entry stays hidden from other apps until IS_PENDING is set
                        // back to 0 after the copy.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                val destinationUri =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: throw IOException("MediaStore insert failed for $displayName")

                try {
                    // A null stream on either side throws, which reaches the catch below; use
                    // closes both streams even when copyTo fails.
                    resolver.openInputStream(sourceUri)?.use { input ->
                        resolver.openOutputStream(destinationUri)?.use { output ->
                            input.copyTo(output)
                        } ?: throw IOException("Cannot open output for $destinationUri")
                    } ?: throw IOException("Source unavailable: $contentUri")

                    if (supportsRelativePath) {
                        val publish = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                        resolver.update(destinationUri, publish, null, null)
                    }
                } catch (throwable: Throwable) {
                    // Avoid leaving a half-written pending entry behind.
                    resolver.delete(destinationUri, null, null)
                    // Rethrowing lets runCatching turn the error into a failed Result after
                    // cleanup.
                    throw throwable
                }
            }
        }

    /**
     * True if a file with the same [displayName] already exists in the public AltaLin folder
     * under Pictures. When the source size is known, it must also match.
     */
    private fun alreadyExportedTo(resolver: ContentResolver, displayName: String, sourceSize: Long?): Boolean {
        val projection = arrayOf(MediaStore.MediaColumns.SIZE)
        // BUCKET_DISPLAY_NAME holds only the last folder name, so an AltaLin folder anywhere in
        // the image collection also counts as a match.
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND " +
            "${MediaStore.MediaColumns.BUCKET_DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf(displayName, EXPORT_FOLDER)
        val cursor = resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null,
        ) ?: return false
        cursor.use { result ->
            while (result.moveToNext()) {
                // With an unknown size, any row with the same name matches. With a size of 2048,
                // only a row whose SIZE is 2048 matches, so a different file under the same name
                // is still exported.
                if (sourceSize == null || result.getLong(0) == sourceSize) return true
            }
        }
        return false
    }

    private fun querySize(resolver: ContentResolver, uri: android.net.Uri): Long? {
        // A null cursor or an empty result gives null, which loosens the duplicate check to a
        // name-only match.
        val cursor = resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null) ?: return null
        cursor.use { result ->
            if (result.moveToFirst()) return result.getLong(0)
        }
        return null
    }

    private companion object {
        // Public folder created under Pictures for downloaded media (also the dedup marker).
        const val EXPORT_FOLDER = "AltaLin"
        const val FALLBACK_MIME_TYPE = "image/jpeg"
    }
}
