/*
 * Copies a stream into a new MediaStore row and returns the row's id, content URI and byte count.
 * write chooses the Video collection for video/ mime types and Images otherwise. It inserts the
 * row, copies input into it on the IO dispatcher, and on API 29 and later clears IS_PENDING once
 * the copy is done. input is closed both when the insert returns null and when the copy runs. Any
 * failure after the insert deletes the row before rethrowing.
 */
package com.altalin.data.transfer

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [MediaStoreWriter] over the MediaStore Images or Video collection (chosen by mime type), in the
 * public AltaLin folder under Pictures.
 */
class MediaStoreWriterImpl @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : MediaStoreWriter {

    override suspend fun write(displayName: String, mimeType: String, input: InputStream): WrittenMedia =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            // RELATIVE_PATH and IS_PENDING exist only from API 29.
            val supportsRelativePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            val collection = if (mimeType.startsWith("video/")) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                if (supportsRelativePath) {
                    // On API 29 and later this places videos as well as images under
                    // Pictures/AltaLin.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$FOLDER")
                    // The row stays hidden from other apps until the copy is complete.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            // A null insert still closes input, keeping the interface's rule that write closes its
            // stream.
            val uri = resolver.insert(collection, values)
                ?: run {
                    input.close()
                    throw IOException("MediaStore insert failed for $displayName")
                }
            try {
                // copyTo returns the number of bytes copied, which becomes sizeBytes.
                val copied = input.use { source ->
                    resolver.openOutputStream(uri)?.use { output -> source.copyTo(output) }
                        ?: throw IOException("Cannot open output for $uri")
                }
                if (supportsRelativePath) {
                    val publish = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    // Done inside the try, so a failed update also deletes the row.
                    resolver.update(uri, publish, null, null)
                }
                WrittenMedia(
                    mediaStoreId = ContentUris.parseId(uri),
                    contentUri = uri.toString(),
                    sizeBytes = copied,
                )
            } catch (throwable: Throwable) {
                // No half-written pending row is left behind.
                resolver.delete(uri, null, null)
                // The original throwable, cancellation included, is rethrown after the delete.
                throw throwable
            }
        }

    private companion object {
        const val FOLDER = "AltaLin"
    }
}
