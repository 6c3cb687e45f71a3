/*
 * Tests PickedMediaImporter, ThumbnailStore and MediaDownloader, each fetched from the test device
 * by provider name. A photo-picker URI for a photo on the phone is copied into Pictures/AltaLin
 * with its SHA-256 stored, and importing it again returns the same id. Plain MediaStore URIs from
 * a device folder resolve to their existing rows without any copies. A file-provider URI that
 * reports no type column still gets a MIME type. Saving one item twice to Pictures leaves one
 * exported file.
 */
package com.altalin.data.media

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.altalin.AltaLinApplication
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickImportAndSaveTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    private val device = TestDevice.app()
    private val resolver = app.contentResolver

    /**
     * Returns the image URIs whose RELATIVE_PATH equals the given folder. MediaStore stores
     * relative paths with a trailing slash, so callers pass "Pictures/AltaLin/".
     */
    private fun inFolder(relativePath: String): List<Uri> =
        resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.RELATIVE_PATH} = ?", arrayOf(relativePath), null)!!
            .use { c -> buildList { while (c.moveToNext()) add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))) } }

    @Test
    fun pickedItemsAreCopiedInHashedAndThumbnailedAndAWholeFolderResolvesToItsOwnItems() = runBlocking {
        val importer = device.get<PickedMediaImporter>("bindPickedMediaImporterProvider")
        val media = device.get<MediaRepository>("mediaRepositoryProvider")
        val bytes = imageBytes(Color.MAGENTA, 640, 480)
        val beach = putOnPhone(app, "beach.jpg", bytes, folder = "DCIM/Holiday")
        putOnPhone(app, "dunes.jpg", imageBytes(Color.CYAN), folder = "DCIM/Holiday")

        // From the photo picker: copied into Pictures/AltaLin with its hash; picking it again finds it.
        val picked = "content://media/picker/0/com.android.providers.media.photopicker/media/${ContentUris.parseId(beach)}"
        // The picker URI ends in beach.jpg's MediaStore id.
        val id = importer.import(picked)!!
        val item = device.db.mediaItemDao().getById(id)!!
        // The stored hash is the lowercase hex SHA-256 of the exact bytes written to the phone.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, item.contentHash)
        // Exactly one copy exists in Pictures/AltaLin, and the row points at it rather than at
        // beach.jpg in DCIM/Holiday.
        assertEquals(listOf(Uri.parse(item.contentUri)), inFolder("Pictures/AltaLin/"))
        assertArrayEquals(bytes, resolver.openInputStream(Uri.parse(item.contentUri))!!.use { it.readBytes() })
        // Importing the same picker URI again returns the existing id without making another copy.
        assertEquals(id, importer.import(picked))

        val store = device.get<ThumbnailStore>("bindThumbnailStoreProvider")
        // The thumbnail is generated from the copied item and saved under its content hash;
        // contentUriFor turns the saved path into a URI the resolver can open.
        val path = store.save(item.contentHash!!, device.get<ThumbnailGenerator>("bindThumbnailGeneratorProvider").generate(item.contentUri, item.mimeType)!!)
        val thumb = resolver.openInputStream(Uri.parse(store.contentUriFor(path)))!!.use { BitmapFactory.decodeStream(it) }
        // The thumbnail keeps the source's 640×480 size, so this image is not scaled down.
        assertEquals(640 to 480, thumb.width to thumb.height)

        // A whole device folder: its items are indexed and resolve to their own rows, no copies.
        val holiday = media.getDeviceAlbums().single { it.name == "Holiday" }
        // Two ids, for beach.jpg and dunes.jpg; the copy in Pictures/AltaLin is outside this
        // folder.
        val ids = media.getAlbumMediaStoreIds(holiday.bucketId)
        assertEquals(2, ids.size)
        // Each MediaStore URI imports as the row that already has that mediaStoreId.
        val imported = ids.map { importer.import(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it).toString())!! }
        assertEquals(ids, imported.map { device.db.mediaItemDao().getById(it)!!.mediaStoreId })
        // There is still one file in Pictures/AltaLin, because the folder imports made no copies.
        assertEquals(1, inFolder("Pictures/AltaLin/").size)
    }

    @Test
    fun aFileSharedThroughAProviderWithoutATypeColumnTakesTheTypeTheProviderReports() = runBlocking {
        // A FileProvider answers only the name and size columns.
        val file = File(app.filesDir, "thumbnails/party.jpg").apply { parentFile!!.mkdirs() }
        file.writeBytes(imageBytes(Color.YELLOW))
        val importer = device.get<PickedMediaImporter>("bindPickedMediaImporterProvider")
        // The URI names the thumbnails/party.jpg file written above, through the app's file
        // provider authority.
        val id = importer.import("content://com.altalin.fileprovider/thumbnails/party.jpg")!!
        // The name comes from the provider's name column and the type from what the provider
        // reports, giving image/jpeg.
        assertEquals("party.jpg" to "image/jpeg", device.db.mediaItemDao().getById(id)!!.let { it.displayName to it.mimeType })
    }

    @Test
    fun savingAnItemExportsItOnceToThePublicPicturesFolder() = runBlocking {
        val bytes = imageBytes(Color.GRAY)
        val source = putOnPhone(app, "cake.jpg", bytes)
        val downloader = device.get<MediaDownloader>("bindMediaDownloaderProvider")

        // Both saves report success, yet the single() below requires exactly one exported file.
        assertTrue(downloader.downloadToPictures(source.toString(), "cake.jpg").isSuccess)
        assertTrue(downloader.downloadToPictures(source.toString(), "cake.jpg").isSuccess)

        val saved = inFolder("Pictures/AltaLin/").single()
        assertArrayEquals(bytes, resolver.openInputStream(saved)!!.use { it.readBytes() })
        // The exported row carries the JPEG type.
        assertEquals("image/jpeg", resolver.getType(saved))
    }
}
