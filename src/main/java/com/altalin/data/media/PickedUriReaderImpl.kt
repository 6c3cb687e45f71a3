/*
 * Resolves picked URI strings through the application's ContentResolver, and each call parses the
 * string again and shares no state with the other calls. Metadata comes from the first row of a
 * query with no projection. A missing cursor, row, column or empty value yields null.
 */
package com.altalin.data.media

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InputStream
import javax.inject.Inject

/**
 * Metadata + stream access for a picked file URI.
 */
class PickedUriReaderImpl @Inject constructor(
    @ApplicationContext private val context: Context,
) : PickedUriReader {

    override suspend fun queryNameAndMime(uriString: String): Pair<String, String>? {
        val uri = Uri.parse(uriString)
        val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return null
        cursor.use {
            if (!it.moveToFirst()) return null
            // getColumnIndex returns -1 for an absent column, and the >= 0 checks below turn that
            // into a null value.
            val nameCol = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val mimeCol = it.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
            val name = if (nameCol >= 0) it.getString(nameCol) else null
            // A missing MIME column, or a null or empty value in it, falls back to the resolver's
            // getType for the same URI.
            val mime = (if (mimeCol >= 0) it.getString(mimeCol) else null)
                ?.takeIf { m -> m.isNotEmpty() } ?: context.contentResolver.getType(uri)
            if (name.isNullOrEmpty() || mime.isNullOrEmpty()) return null
            return name to mime
        }
    }

    override suspend fun querySize(uriString: String): Long? {
        val uri = Uri.parse(uriString)
        val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return null
        cursor.use {
            if (!it.moveToFirst()) return null
            val sizeCol = it.getColumnIndex(OpenableColumns.SIZE)
            return if (sizeCol >= 0) it.getLong(sizeCol) else null
        }
    }

    override suspend fun openInputStream(uriString: String): InputStream? =
        context.contentResolver.openInputStream(Uri.parse(uriString))
}
