package com.altalin.ui.albums

import android.Manifest
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.MediaItem
import com.altalin.data.media.MediaLibrary
import com.altalin.data.repository.GroupRepositoryImpl
import com.altalin.domain.repository.AlbumRepository
import com.altalin.testing.TestDevice
import com.altalin.testing.imageBytes
import com.altalin.testing.useTestWorkManager
import androidx.work.impl.WorkManagerImpl
import com.altalin.testing.putOnPhone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The started app's own albums, groups and phone library, to put data on the phone before launch and read it after. */
internal class AlbumsOnPhone {
    // Work the app enqueues waits in the test WorkManager (see release).
    private val workManager = useTestWorkManager()
    val device = TestDevice.app()
    val albums: AlbumRepository = device.get("bindAlbumRepositoryProvider")
    val groups: GroupRepositoryImpl = device.get("groupRepositoryImplProvider")
    val library: MediaLibrary = device.get("bindMediaLibraryProvider")

    init {
        // The user has allowed the app to read the phone's photos.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    /** Photos taken with the camera (into [folder]), as the app's library sees them once it has scanned. */
    fun photos(vararg names: String, folder: String = "DCIM/Camera"): List<MediaItem> = runBlocking {
        names.forEach { putOnPhone(device.context, it, imageBytes(), folder) }
        library.refresh()
        library.observeMedia().first().filter { it.displayName in names }.sortedBy { it.displayName }
    }

    fun album(name: String, photos: List<MediaItem> = emptyList(), groupId: Long? = null): Long = runBlocking {
        albums.createAlbum(name, groupId).also { id ->
            if (photos.isNotEmpty()) albums.shareMediaIntoAlbum(id, photos.map { it.id })
        }
    }

    /** A photo a family member sent into [albumId], of which only the thumbnail is on this phone. */
    fun receivedThumbnail(name: String, albumId: Long): Long = runBlocking {
        val now = java.time.Instant.now()
        device.db.mediaItemDao().insert(
            MediaItem(
                mediaStoreId = -1, contentUri = "content://com.altalin.fileprovider/thumbnails/$name", displayName = name,
                mimeType = "image/jpeg", sizeBytes = 1_000, createdAt = now, updatedAt = now,
                localAvailability = LocalAvailability.THUMBNAIL_ONLY, isLocalOrigin = false,
            ),
        ).also { albums.shareMediaIntoAlbum(albumId, listOf(it)) }
    }

    fun group(name: String): Long = runBlocking { groups.createGroup(name) }

    fun mediaOf(albumId: Long): List<MediaItem> = runBlocking { albums.observeAlbumWithMedia(albumId).first()?.media.orEmpty() }

    fun albumNamed(name: String) = runBlocking { albums.observeAlbums().first().filter { it.name == name } }

    /** WorkManager's test instance is process-wide: the next test gets its own. */
    fun release() = WorkManagerImpl.setDelegate(null)

    /** Names of the files the app saved into the phone's Pictures. */
    fun savedToPictures(): List<String> =
        device.context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH),
            null, null, null,
        )!!.use { c ->
            buildList { while (c.moveToNext()) if (c.getString(1).orEmpty().startsWith("Pictures")) add(c.getString(0)) }
        }
}

/** Waits up to 10 s for [condition], running the main thread's work meanwhile (the app's coroutines resume there). */
internal fun AndroidComposeTestRule<*, *>.waitOn(condition: () -> Boolean) =
    waitUntil(10_000) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        condition()
    }

/** Waits up to 10 s for [matcher] on any window; on failure the screen's tree goes to the log. */
internal fun AndroidComposeTestRule<*, *>.waitFor(matcher: SemanticsMatcher) =
    try {
        waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println(it.printTree()) }
        throw AssertionError("not shown: ${matcher.description}", e)
    }

private fun androidx.compose.ui.semantics.SemanticsNode.printTree(depth: Int = 0): String =
    "  ".repeat(depth) + config.toString() + "\n" + children.joinToString("") { it.printTree(depth + 1) }

internal fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitFor(hasText(text, substring = substring))

internal fun AndroidComposeTestRule<*, *>.waitForDescription(description: String) =
    waitFor(hasContentDescription(description))
