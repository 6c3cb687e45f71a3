package com.altalin.ui.media

import android.Manifest
import android.app.Application
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.altalin.data.local.entity.MediaItem
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.PeerGroupCrossRef
import com.altalin.data.local.entity.TransferState
import com.altalin.data.media.MediaLibrary
import com.altalin.data.media.MediaScanWorker
import com.altalin.data.repository.DefaultGroupResolver
import com.altalin.data.sync.SyncStatusRecomputer
import com.altalin.domain.repository.AlbumRepository
import com.altalin.testing.TestDevice
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import com.altalin.testing.useTestWorkManager
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The started app's phone for the Gallery tests: photos in its MediaStore, its library, albums and
 * one family member (Ann), built before launch through the app's own graph. Work the app enqueues
 * waits in the test WorkManager until a test runs it.
 */
internal class GalleryPhone {
    val context: Application = ApplicationProvider.getApplicationContext()
    val workManager: WorkManager = useTestWorkManager()
    val device = TestDevice.app()
    val albums: AlbumRepository = device.get("bindAlbumRepositoryProvider")
    val library: MediaLibrary = device.get("bindMediaLibraryProvider")
    private val db = device.db

    init {
        // The user allowed photo access on an earlier launch (indexing needs it).
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    /** Photo access is off again (not allowed yet at this launch). */
    fun revoke() = shadowOf(context).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)

    /** Photos taken on the phone into [folder] (newest first in [names] order), indexed by the app. */
    fun photos(vararg names: String, folder: String = "DCIM/Camera", index: Boolean = true): List<MediaItem> = runBlocking {
        names.forEachIndexed { i, name ->
            putOnPhone(context, name, imageBytes(width = 16, height = 12), folder, takenAtMs = 1_700_000_000_000 - i * 60_000L)
        }
        if (index) library.refresh()
        library.observeMedia().first().filter { it.displayName in names }.sortedBy { names.indexOf(it.displayName) }
    }

    /** Ann, a family member seen today, in the default group. */
    val ann: Long = runBlocking {
        val group = DefaultGroupResolver(db, db.groupDao(), Clock.systemUTC()).resolve()
        db.peerDao().upsert(Peer(displayName = "Ann", publicKeyFingerprint = "fp-ann", lastSeenAt = Instant.now(), createdAt = Instant.now()))
            .also { db.peerGroupCrossRefDao().insert(PeerGroupCrossRef(peerId = it, groupId = group)) }
    }

    /** An album shared with the family holding [photos] (a transfer to Ann waits for each). */
    fun album(name: String, photos: List<MediaItem> = emptyList()): Long = runBlocking {
        albums.createAlbum(name).also { if (photos.isNotEmpty()) albums.shareMediaIntoAlbum(it, photos.map { p -> p.id }) }
    }

    /** Ann's transfer of [photo] reached [state] (as the sync worker records it). */
    fun transferTo(photo: MediaItem, state: TransferState, error: String? = null) = runBlocking {
        val transfer = db.mediaTransferDao().observeForMediaItem(photo.id).first().single { it.peerId == ann }
        db.mediaTransferDao().markState(transfer.id, state, Instant.now(), error)
        SyncStatusRecomputer(db.mediaItemDao(), db.mediaTransferDao(), Clock.systemUTC()).recompute(photo.id)
    }

    fun transferStates(photo: MediaItem): List<TransferState> =
        runBlocking { db.mediaTransferDao().observeForMediaItem(photo.id).first().map { it.state } }

    fun mediaOf(albumId: Long): Set<String> =
        runBlocking { albums.observeAlbumWithMedia(albumId).first()?.media.orEmpty().map { it.displayName }.toSet() }

    fun albumNamed(name: String): Long? = runBlocking { albums.observeAlbums().first().singleOrNull { it.name == name }?.id }

    fun indexed(name: String): Boolean = runBlocking { library.observeMedia().first().any { it.displayName == name } }

    /** Lets the media scans the app has asked for run, as WorkManager does once their constraints hold. */
    fun runRequestedScans() {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        workManager.getWorkInfosForUniqueWork(MediaScanWorker.WORK_NAME).get()
            .filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id) }
    }

    fun savedToPictures(): List<String> =
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH),
            null, null, null,
        )!!.use { c -> buildList { while (c.moveToNext()) if (c.getString(1).orEmpty().startsWith("Pictures")) add(c.getString(0)) } }

    /** WorkManager's test instance is process-wide: the next test gets its own. */
    fun release() = WorkManagerImpl.setDelegate(null)
}

internal fun AndroidComposeTestRule<*, *>.text(res: Int, vararg args: Any): String = activity.getString(res, *args)

internal fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

internal fun AndroidComposeTestRule<*, *>.waitForDescription(description: String, count: Int = 1) =
    waitUntil(15_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().size >= count }

internal fun AndroidComposeTestRule<*, *>.waitGone(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

internal fun AndroidComposeTestRule<*, *>.tapText(text: String): SemanticsNodeInteraction {
    waitForText(text)
    return onAllNodesWithText(text).onFirst().also { it.performClick() }
}

/**
 * The Gallery's floating button ("Add photos", or "Share to album" while photos are selected): its
 * label is drawn but Material's ExtendedFloatingActionButton keeps it out of the semantics, so the
 * button is found as the screen's one unlabeled button.
 */
internal fun AndroidComposeTestRule<*, *>.tapFab() {
    val fab = hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
    waitUntil(15_000) { onAllNodes(fab).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(fab).onFirst().performClick()
}

/** Waits for app state outside the screen (the database), letting the app's main thread run meanwhile. */
internal fun AndroidComposeTestRule<*, *>.waitForState(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "app state not reached in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
