// Stand-in for the device's MediaStore (the OS's MediaProvider under the "media" authority), which
// a phone provides and which Robolectric's FakeMediaProvider only partly plays: that fake keeps
// images and videos in one unfiltered table, fills no bucket ids, keeps no generation counter and
// answers no provider call, so MediaStore.getGeneration fails. Not part of the app; the test
// runner registers it under "media" before the app starts, in place of the fake (see AppTestRunner).
// Like the OS's provider it keeps one "files" table for the external volume, serves the images and
// video collections by media type, stamps DATE_ADDED / DATE_MODIFIED and GENERATION_ADDED /
// GENERATION_MODIFIED, derives RELATIVE_PATH, BUCKET_ID and BUCKET_DISPLAY_NAME from the folder,
// hides IS_PENDING rows from collection queries, serves a picked item under the photo picker's URI,
// keeps each row's bytes in a file under the external storage directory (openFile), and rescans
// size and image bounds when a row is published.
package stubs.mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    /**
     * The table lives in an in-memory database, so every row is lost when the provider goes. The
     * OS's provider keeps its database on disk.
     */
    private val db: SQLiteDatabase by lazy {
        opened = true
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, " +
                    "media_type INTEGER, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, " +
                    "date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, " +
                    "orientation INTEGER, duration INTEGER, relative_path TEXT, bucket_id INTEGER, " +
                    "bucket_display_name TEXT, volume_name TEXT, owner_package_name TEXT, " +
                    "is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, " +
                    "generation_added INTEGER DEFAULT 0, generation_modified INTEGER DEFAULT 0)",
            )
        }
    }
    private var generation = 0L
    private var opened = false

    override fun onCreate(): Boolean = true

    /**
     * content://media/<volume>/<images|video|audio|file|downloads>[/media][/<id>], and the photo
     * picker's content://media/picker/<user>/<authority>/media/<id> for one picked item.
     */
    private class Target(val mediaType: Int?, val id: Long?)

    private fun target(uri: Uri): Target {
        val segments = uri.pathSegments
        require(segments.size >= 2) { "Unknown URI $uri" }
        if (segments[0] == "picker") return Target(null, requireNotNull(segments.last().toLongOrNull()) { "Unknown URI $uri" })
        val type = when (segments[1]) {
            "images" -> FileColumns.MEDIA_TYPE_IMAGE
            "video" -> FileColumns.MEDIA_TYPE_VIDEO
            "audio" -> FileColumns.MEDIA_TYPE_AUDIO
            "file", "downloads" -> null
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return Target(type, segments.last().toLongOrNull())
    }

    private fun where(target: Target, selection: String?, listing: Boolean): String {
        val clauses = mutableListOf<String>()
        target.mediaType?.let { clauses += "media_type = $it" }
        target.id?.let { clauses += "_id = $it" }
        // Pending and trashed rows never show in a listing. The OS's provider includes them when a
        // query asks with QUERY_ARG_MATCH_PENDING or QUERY_ARG_MATCH_TRASHED, which this stub
        // ignores.
        if (listing && target.id == null) clauses += "is_pending = 0 AND is_trashed = 0"
        if (!selection.isNullOrBlank()) clauses += "($selection)"
        return clauses.joinToString(" AND ").ifEmpty { "1" }
    }

    /**
     * No permission or ownership is checked here or in the other operations. The OS's provider
     * requires media read permission or ownership of the row.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        synchronized(this) {
            db.query("files", projection, where(target(uri), selection, listing = true), selectionArgs, null, null, sortOrder)
        }

    override fun getType(uri: Uri): String? {
        val target = target(uri)
        if (target.id == null) return "vnd.android.cursor.dir/${uri.pathSegments[1]}"
        return query(uri, arrayOf(MediaColumns.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    override fun insert(uri: Uri, initial: ContentValues?): Uri? = synchronized(this) {
        val target = target(uri)
        val values = ContentValues(initial ?: ContentValues())
        require(!values.containsKey(MediaColumns.DATA)) { "Mutation of _data is not allowed" }
        var name = values.getAsString(MediaColumns.DISPLAY_NAME) ?: "${System.currentTimeMillis()}"
        val extension = name.substringAfterLast('.', "")
        val mime = values.getAsString(MediaColumns.MIME_TYPE)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
            ?: throw IllegalArgumentException("Could not determine MIME type of $name")
        if (extension.isEmpty()) MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { name = "$name.$it" }
        val mediaType = target.mediaType ?: when {
            mime.startsWith("image/") -> FileColumns.MEDIA_TYPE_IMAGE
            mime.startsWith("video/") -> FileColumns.MEDIA_TYPE_VIDEO
            mime.startsWith("audio/") -> FileColumns.MEDIA_TYPE_AUDIO
            else -> FileColumns.MEDIA_TYPE_NONE
        }
        require(target.mediaType == null || mime.substringBefore('/') == uri.pathSegments[1].removeSuffix("s")) {
            "MIME type $mime can't be inserted into $uri"
        }
        val defaultFolder = when (mediaType) {
            FileColumns.MEDIA_TYPE_VIDEO -> Environment.DIRECTORY_MOVIES
            FileColumns.MEDIA_TYPE_AUDIO -> Environment.DIRECTORY_MUSIC
            FileColumns.MEDIA_TYPE_IMAGE -> Environment.DIRECTORY_PICTURES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val relativePath = (values.getAsString(MediaColumns.RELATIVE_PATH) ?: defaultFolder).trim('/') + "/"
        val folder = File(Environment.getExternalStorageDirectory(), relativePath).apply { mkdirs() }
        var file = File(folder, name)
        var copy = 1
        while (file.exists() || exists(file)) {
            file = File(folder, "${name.substringBeforeLast('.')} (${copy++}).${name.substringAfterLast('.')}")
        }
        val now = System.currentTimeMillis() / 1000
        values.put(MediaColumns.DATA, file.absolutePath)
        values.put(MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaColumns.MIME_TYPE, mime)
        values.put(FileColumns.MEDIA_TYPE, mediaType)
        values.put(MediaColumns.RELATIVE_PATH, relativePath)
        values.put(MediaColumns.BUCKET_ID, folder.absolutePath.lowercase().hashCode().toLong())
        values.put(MediaColumns.BUCKET_DISPLAY_NAME, folder.name)
        values.put(MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        values.put(MediaColumns.OWNER_PACKAGE_NAME, context?.packageName)
        if (!values.containsKey(MediaColumns.TITLE)) values.put(MediaColumns.TITLE, file.nameWithoutExtension)
        if (!values.containsKey(MediaColumns.SIZE)) values.put(MediaColumns.SIZE, 0L)
        values.put(MediaColumns.DATE_ADDED, now)
        values.put(MediaColumns.DATE_MODIFIED, now)
        values.put(MediaColumns.GENERATION_ADDED, ++generation)
        values.put(MediaColumns.GENERATION_MODIFIED, generation)
        val id = db.insertOrThrow("files", null, values)
        ContentUris.withAppendedId(collectionOf(mediaType, uri), id)
    }

    private fun exists(file: File): Boolean =
        db.query("files", arrayOf("_id"), "_data = ?", arrayOf(file.absolutePath), null, null, null).use { it.count > 0 }

    private fun collectionOf(mediaType: Int, uri: Uri): Uri {
        val volume = uri.pathSegments[0]
        return when (mediaType) {
            FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.getContentUri(volume)
            FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.getContentUri(volume)
            FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.getContentUri(volume)
            else -> MediaStore.Files.getContentUri(volume)
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = synchronized(this) {
        val changes = ContentValues(values ?: ContentValues())
        require(!changes.containsKey(MediaColumns.DATA)) { "Mutation of _data is not allowed" }
        val where = where(target(uri), selection, listing = false)
        val rows = db.query("files", arrayOf("_id", "_data", "media_type"), where, selectionArgs, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(Triple(c.getLong(0), c.getString(1), c.getInt(2))) }
        }
        for ((id, data, mediaType) in rows) {
            val row = ContentValues(changes)
            // Publishing (IS_PENDING back to 0) makes the provider scan the file, as the OS's does.
            if (changes.getAsInteger(MediaColumns.IS_PENDING) == 0) scan(File(data), mediaType, row)
            row.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            row.put(MediaColumns.GENERATION_MODIFIED, ++generation)
            db.update("files", row, "_id = $id", null)
        }
        rows.size
    }

    private fun scan(file: File, mediaType: Int, row: ContentValues) {
        row.put(MediaColumns.SIZE, file.length())
        // Only images get bounds. For video, the OS's scan also fills width, height and duration,
        // which here stay as inserted.
        if (mediaType != FileColumns.MEDIA_TYPE_IMAGE) return
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            row.put(MediaColumns.WIDTH, bounds.outWidth)
            row.put(MediaColumns.HEIGHT, bounds.outHeight)
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = synchronized(this) {
        val where = where(target(uri), selection, listing = false)
        db.query("files", arrayOf("_data"), where, selectionArgs, null, null, null).use { c ->
            while (c.moveToNext()) File(c.getString(0)).delete()
        }
        db.delete("files", where, selectionArgs).also { if (it > 0) generation++ }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val data = synchronized(this) {
            db.query("files", arrayOf("_data"), where(target(uri), null, listing = false), null, null, null, null).use {
                if (target(uri).id != null && it.moveToFirst()) it.getString(0) else null
            }
        } ?: throw FileNotFoundException("No item at $uri")
        val file = File(data)
        if (!file.exists()) {
            if (!mode.contains('w')) throw FileNotFoundException("No file for $uri")
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
        // Closing a descriptor opened for writing starts no scan here, so size and bounds change
        // only when update publishes the row. The OS's provider rescans a written file when it is
        // closed.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun shutdown() {
        if (opened) db.close()
    }

    /** MediaStore.getGeneration: the volume's current generation. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        // The volume passed in arg is ignored, so one counter serves all volumes. The OS keeps a
        // generation per volume.
        GET_GENERATION_CALL -> Bundle().apply { putLong(Intent.EXTRA_INDEX, synchronized(this@MediaStoreStandIn) { generation }) }
        else -> super.call(method, arg, extras)
    }

    companion object {
        const val GET_GENERATION_CALL = "get_generation"

        /**
         * A provider under MediaStore's authority, as the OS runs it. [context] may come later
         * (through [attachInfo] again): the provider's process context, which it needs for files.
         */
        @JvmStatic
        fun attached(context: Context?): MediaStoreStandIn = MediaStoreStandIn().apply { attachTo(context) }
    }

    fun attachTo(context: Context?) {
        attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY })
    }
}
