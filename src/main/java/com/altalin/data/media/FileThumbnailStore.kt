/*
 * Saves thumbnail bytes as .webp files in an app-private thumbnails folder and returns their
 * absolute paths, which can later become FileProvider content URIs or be deleted.
 */
package com.altalin.data.media

import android.content.Context
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileThumbnailStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : ThumbnailStore {
    /**
     * Evaluated on each access, so the folder is recreated if it was removed before a save.
     */
    private val dir: File
        get() = File(context.filesDir, "thumbnails").apply { mkdirs() }

    private val authority: String
        get() = "${context.packageName}.fileprovider"

    override suspend fun save(key: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        // Characters other than letters, digits, underscore and hyphen become underscores, so
        // "a/b.c" maps to "a_b_c" and distinct keys can share one file, which is overwritten.
        val safe = key.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val file = File(dir, "$safe.webp")
        file.writeBytes(bytes)
        file.absolutePath
    }

    override fun contentUriFor(path: String): String =
        FileProvider.getUriForFile(context, authority, File(path)).toString()

    override suspend fun delete(path: String) = withContext(Dispatchers.IO) {
        // The Boolean result is dropped, so deleting a missing file is not reported.
        File(path).delete()
        Unit
    }
}
