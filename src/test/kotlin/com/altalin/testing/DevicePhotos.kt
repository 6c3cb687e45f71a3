package com.altalin.testing

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream

/** Real image bytes (needs @GraphicsMode(NATIVE) to decode). */
fun imageBytes(color: Int = Color.RED, width: Int = 64, height: Int = 48, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray =
    ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(format, 90, it)
    }.toByteArray()

/**
 * Puts a file into the phone's MediaStore as the camera or another app does: a pending row in
 * [folder] (a RELATIVE_PATH such as "DCIM/Camera"), its bytes, then published.
 */
fun putOnPhone(
    context: Context,
    name: String,
    bytes: ByteArray,
    folder: String = "DCIM/Camera",
    mimeType: String = "image/jpeg",
    takenAtMs: Long = 1_700_000_000_000,
): Uri {
    val resolver = context.contentResolver
    val video = mimeType.startsWith("video/")
    val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val uri = resolver.insert(collection, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
        put(MediaStore.MediaColumns.DATE_TAKEN, takenAtMs)
        if (video) put(MediaStore.Video.Media.DURATION, 3_000L)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    })!!
    resolver.openOutputStream(uri)!!.use { it.write(bytes) }
    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    return uri
}
