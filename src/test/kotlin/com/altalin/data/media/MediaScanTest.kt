/*
 * Exercises the scan that indexes MediaStore images and videos into the app database. It runs the
 * scan both through WorkManager, as the app enqueues it, and through direct calls to
 * MediaRepository.scanAndReconcile. Each test places files with putOnPhone and then edits,
 * deletes, holds pending or adds rows mid-scan. It compares the resulting counts of inserted,
 * updated and pruned items, taken from the worker output or from ScanResult. One test plants a
 * thumbnail-only row for a peer's photo under a synthetic media store id. When the original bytes
 * later appear on the phone, the scan must turn that row into the full local item. Another test
 * wraps the MediaStore provider so that a photo is saved during the scan's video query.
 */
package com.altalin.data.media

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.altalin.AltaLinApplication
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.MediaItem
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.data.transfer.SyntheticMediaStoreId
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import com.altalin.testing.waitUntil
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaScanTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    private val device = TestDevice.app()
    private val media: MediaRepository get() = device.get("mediaRepositoryProvider")

    /** WorkManager's test instance is process-wide: later tests get their own. */
    @After
    fun releaseWorkManager() = WorkManagerImpl.setDelegate(null)

    /** One immediate scan as the app enqueues it, run by WorkManager with the app's worker factory. */
    private suspend fun scanThroughWorkManager(): Data {
        // Enqueue comes first so the unique work exists; the unfinished entry is the run just
        // enqueued, since earlier runs of the same unique work have finished.
        MediaScanScheduler.enqueueImmediateScan(app)
        val workManager = WorkManager.getInstance(app)
        val id = workManager.getWorkInfosForUniqueWork(MediaScanWorker.WORK_NAME).get().first { !it.state.isFinished }.id
        // The test driver marks all constraints met, so the work runs now instead of waiting on
        // device conditions.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Waits for any finished state; the assert below then insists on SUCCEEDED.
        waitUntil { workManager.getWorkInfoById(id).get()!!.state.isFinished }
        val info = workManager.getWorkInfoById(id).get()!!
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        return info.outputData
    }

    /**
     * A missing key reads as -1, so an absent count shows up as a mismatch rather than as zero.
     */
    private fun Data.counts() = listOf(MediaScanWorker.KEY_INSERTED, MediaScanWorker.KEY_UPDATED, MediaScanWorker.KEY_PRUNED).map { getInt(it, -1) }

    @Test
    fun scanIndexesPhotosAndVideosUpdatesChangedOnesPrunesDeletedOnesAndListsFolders() = runBlocking {
        // Only this test sets up the test WorkManager. It uses the app's own worker factory, so
        // the scan worker is built as the app builds it, and a synchronous executor, so the work
        // runs in place.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setWorkerFactory(app.workManagerConfiguration.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
        // Only first.jpg gets a date taken. Files placed without a folder land in the folder that
        // getDeviceAlbums later names Camera.
        val first = putOnPhone(app, "first.jpg", imageBytes(Color.RED), takenAtMs = 1_700_000_000_000)
        val second = putOnPhone(app, "second.jpg", imageBytes(Color.GREEN))
        putOnPhone(app, "clip.mp4", ByteArray(2048) { it.toByte() }, mimeType = "video/mp4")
        putOnPhone(app, "party.png", imageBytes(Color.BLUE, format = android.graphics.Bitmap.CompressFormat.PNG), folder = "Pictures/Family", mimeType = "image/png")

        // The first scan inserts all four files (three in Camera plus party.png) and has nothing
        // to update or prune.
        assertEquals(listOf(4, 0, 0), scanThroughWorkManager().counts())
        val indexed = listOf("first.jpg", "clip.mp4").map { media.resolveByMediaStoreId(idOf(it))!! }
        // The width and date taken are read from what the scan stored, which matches the 64-pixel
        // image and the takenAtMs value given to putOnPhone.
        assertEquals(64, indexed[0].width)
        assertEquals(Instant.ofEpochMilli(1_700_000_000_000), indexed[0].dateTakenUtc)
        assertEquals(first.toString(), indexed[0].contentUri)
        assertEquals("video/mp4", indexed[1].mimeType)
        assertEquals(3_000L, indexed[1].durationMs)
        // Device albums are listed by folder name with item counts: Camera holds first, second and
        // clip, and Family holds party.png.
        assertEquals(listOf("Camera" to 3, "Family" to 1), media.getDeviceAlbums().map { it.name to it.itemCount })

        // Edited in place (a bigger image), and the second one deleted.
        val edited = imageBytes(Color.YELLOW, width = 320, height = 240)
        // Mode "wt" truncates the file, so no bytes from the old image remain after the new one.
        app.contentResolver.openOutputStream(first, "wt")!!.use { it.write(edited) }
        // Clearing IS_PENDING publishes the row again; the next test shows the scan skips pending
        // rows.
        app.contentResolver.update(first, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        app.contentResolver.delete(second, null, null)

        // first.jpg counts as one update and second.jpg as one prune, leaving 4 − 1 = 3 rows.
        assertEquals(listOf(0, 1, 1), scanThroughWorkManager().counts())
        // Size and width are re-read from the edited 320×240 file instead of kept from the first
        // scan.
        assertEquals(edited.size.toLong(), media.resolveByMediaStoreId(idOf("first.jpg"))!!.sizeBytes)
        assertEquals(320, media.resolveByMediaStoreId(idOf("first.jpg"))!!.width)
        assertEquals(3, device.db.mediaItemDao().count())
    }

    @Test
    fun scanTakesOnlyTheDeltaSkipsPendingItemsAndPromotesARediscoveredOriginal() = runBlocking {
        putOnPhone(app, "kept.jpg", imageBytes(Color.RED))
        // A second scan with nothing changed reports zeros, so unchanged rows are not counted as
        // updated.
        assertEquals(ScanResult(1, 0, 0), media.scanAndReconcile())
        assertEquals(ScanResult(0, 0, 0), media.scanAndReconcile())

        // A row still being written stays out of the index until it is published.
        val pending = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "later.jpg")
            // The IS_PENDING row is hidden from ordinary MediaStore queries until it is published.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        })!!
        app.contentResolver.openOutputStream(pending)!!.use { it.write(imageBytes(Color.GREEN)) }
        // The row is still pending, so the scan finds nothing new.
        assertEquals(ScanResult(0, 0, 0), media.scanAndReconcile())
        app.contentResolver.update(pending, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        // Once published, the row is taken as one insert.
        assertEquals(ScanResult(1, 0, 0), media.scanAndReconcile())

        // A peer's photo known only by its thumbnail, whose original then lands on this phone.
        val original = imageBytes(Color.BLUE)
        // This is the lowercase hex SHA-256 of the original bytes; the row below stores it as
        // contentHash and derives its synthetic id from it.
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(original).joinToString("") { "%02x".format(it) }
        val thumb = File(app.filesDir, "thumb.webp").apply { writeBytes(imageBytes(Color.BLUE, 8, 6, android.graphics.Bitmap.CompressFormat.WEBP)) }
        val now = Instant.now()
        val dao = device.db.mediaItemDao()
        // The row points at a local WebP thumbnail file, not at MediaStore. It is marked
        // THUMBNAIL_ONLY and not of local origin, and its mediaStoreId comes from
        // SyntheticMediaStoreId.fromContentHash.
        val thumbOnlyId = dao.insert(
            MediaItem(
                mediaStoreId = SyntheticMediaStoreId.fromContentHash(hash), contentUri = thumb.toURI().toString(),
                displayName = "from-peer.jpg", mimeType = "image/jpeg", sizeBytes = original.size.toLong(), contentHash = hash,
                createdAt = now, updatedAt = now, localAvailability = LocalAvailability.THUMBNAIL_ONLY,
                thumbnailPath = thumb.absolutePath, isLocalOrigin = false,
            ),
        )
        // This is an outstanding request for the original, which the scan is expected to mark
        // RECEIVED.
        device.db.originalRequestDao().insertOrIgnore(OriginalRequest(mediaItemId = thumbOnlyId, createdAt = now, updatedAt = now))
        // The identical bytes arrive in the Download folder under the same display name.
        val landed = putOnPhone(app, "from-peer.jpg", original, folder = "Download")

        // This counts as one update and no insert: the scan reuses the thumbnail-only row instead
        // of adding a second row for the same bytes.
        assertEquals(ScanResult(0, 1, 0), media.scanAndReconcile())
        val promoted = dao.getById(thumbOnlyId)!!
        assertEquals(LocalAvailability.FULL_LOCAL, promoted.localAvailability)
        assertEquals(landed.toString(), promoted.contentUri)
        assertEquals(OriginalRequestState.RECEIVED, device.db.originalRequestDao().getByMediaItemId(thumbOnlyId)!!.state)
        // The thumbnail file is deleted, and no row keeps the synthetic id any more.
        assertFalse(thumb.exists())
        assertNull(dao.getByMediaStoreId(SyntheticMediaStoreId.fromContentHash(hash)))
    }

    @Test
    fun aPhotoSavedWhileTheScanRunsIsTakenByTheNextScan() = runBlocking {
        putOnPhone(app, "before.jpg", imageBytes(Color.RED))
        // The camera saves a photo while the scan reads the video collection, after the images.
        val store = app.contentResolver.acquireContentProviderClient(MediaStore.AUTHORITY)!!.use { it.localContentProvider!! }
        var cameraSaved = false
        // The wrapper forwards every call unchanged, except that the first query on the video
        // collection saves during.jpg first.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? {
                // cameraSaved limits the save to one occurrence. putOnPhone calls back into this
                // provider, and later scans also query videos.
                if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI && !cameraSaved) {
                    cameraSaved = true
                    putOnPhone(app, "during.jpg", imageBytes(Color.GREEN))
                }
                return store.query(uri, projection, selection, args, sortOrder)
            }
            override fun insert(uri: Uri, values: ContentValues?) = store.insert(uri, values)
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = store.update(uri, values, selection, args)
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = store.delete(uri, selection, args)
            override fun getType(uri: Uri) = store.getType(uri)
            override fun openFile(uri: Uri, mode: String) = store.openFile(uri, mode)
            override fun call(method: String, arg: String?, extras: Bundle?) = store.call(method, arg, extras)
        }.apply { attachInfo(app, ProviderInfo().apply { authority = MediaStore.AUTHORITY }) })

        // The first scan inserts only before.jpg, since during.jpg was saved after the image
        // query. The second scan picks up during.jpg instead of losing it.
        assertEquals(ScanResult(1, 0, 0), media.scanAndReconcile())
        assertEquals(ScanResult(1, 0, 0), media.scanAndReconcile())
    }

    /**
     * Finds the MediaStore _ID by display name in the external Files collection, taking the first
     * match. It throws if no row matches.
     */
    private fun idOf(name: String): Long =
        app.contentResolver.query(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(name), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
}
