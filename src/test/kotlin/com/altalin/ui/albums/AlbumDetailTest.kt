/*
 * Drives the detail screen of Beach, opened through the album-id extra; Beach holds three camera
 * photos in group Home, while the empty Party album in Friends is the target for sharing. Tests
 * act on the Compose tree and check results in the app's repositories, DAOs and MediaStore through
 * AlbumsOnPhone. Events from other devices (a receive starting, an original arriving, a request or
 * send failing) are simulated by writing straight into the app's tracker or database.
 * openedOnPhotos is the first step of every test: it waits for the title and each photo tile
 * before anything is touched.
 */
package com.altalin.ui.albums

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.data.local.entity.MediaTransfer
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.data.local.entity.TransferState
import com.altalin.data.transfer.IncomingReceiveTracker
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** One album, opened from the album-id intent as a notification opens it, and what can be done in it. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumDetailTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val phone = AlbumsOnPhone()
    private val home = phone.group("Home")
    private val friends = phone.group("Friends")
    private val shots = phone.photos("a.jpg", "b.jpg", "c.jpg")
    private val beach = phone.album("Beach", shots, home)
    private val party = phone.album("Party", groupId = friends)

    @get:Rule val app = LaunchedApp(intent = { Intent(it, MainActivity::class.java).putExtra(MainActivity.EXTRA_ALBUM_ID, beach) })
    private val ui get() = app.compose

    @After fun release() = phone.release()

    private fun text(id: Int) = context.getString(id)

    private fun openedOnPhotos() {
        ui.waitForText("Beach")
        // Each tile's content description is its file's display name.
        shots.forEach { ui.waitForDescription(it.displayName) }
    }

    /**
     * A long press starts selection mode, after which the selected count is shown.
     */
    private fun longPress(name: String) = ui.onNodeWithContentDescription(name).performTouchInput { longClick() }

    /** True while the album's grid runs past the screen. */
    private fun gridOverflows(): Boolean {
        // Finds the single node exposing a vertical scroll range, the photo grid;
        // fetchSemanticsNode fails if no node or more than one matches.
        val range = ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
        // At the top the value is 0, so any content past the screen gives a larger maximum; with a
        // maximum of 0 the result is false.
        return range.maxValue() > range.value()
    }

    @Test
    fun opensFromTheAlbumIdIntentWithItsPhotosAndPlaceholdersForArrivingOnes() {
        openedOnPhotos()
        // Three photos fit on the screen before any placeholders are added.
        assertEquals(false, gridOverflows())
        val tracker = phone.device.get<IncomingReceiveTracker>("incomingReceiveTrackerProvider")
        // The tracker counts arriving photos by the album's sync key, not by its id.
        val syncKey = runBlocking { phone.albums.observeAlbumWithMedia(beach).first()!!.album.syncKey }
        // Twelve photos on their way fill the grid past the screen, and go once received.
        repeat(12) { tracker.onReceiveStarted(syncKey) }
        ui.waitOn { gridOverflows() }
        repeat(12) { tracker.onReceiveEnded(syncKey) }
        ui.waitOn { !gridOverflows() }
    }

    @Test
    fun pullToRefreshAsksTheFamily() {
        openedOnPhotos()
        // A downward swipe on the grid triggers pull-to-refresh; with no family paired, the app
        // answers with the no-family message.
        ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performTouchInput { swipeDown() }
        ui.waitForText(text(R.string.msg_no_family_to_refresh))
    }

    @Test
    fun renamesTheAlbum() {
        openedOnPhotos()
        ui.onNodeWithContentDescription(text(R.string.album_rename_title)).performClick()
        // The text field is found by its set-text action; its old name is cleared first so the new
        // one replaces it.
        ui.waitFor(hasSetTextAction())
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput("Seaside")
        ui.onNodeWithText(text(R.string.action_save)).performClick()
        ui.waitForText("Seaside")
        // Checks the stored name too, not only what the screen shows.
        assertEquals("Seaside", runBlocking { phone.albums.observeAlbumWithMedia(beach).first()!!.album.name })
    }

    @Test
    fun theViewerSavesAPhoto() {
        openedOnPhotos()
        ui.onNodeWithContentDescription("b.jpg").performClick()
        ui.waitForDescription(text(R.string.album_download_full_size_label))
        ui.onNodeWithContentDescription(text(R.string.album_download_full_size_label)).performClick()
        // savedToPictures lists MediaStore images whose relative path starts with Pictures.
        ui.waitOn { phone.savedToPictures() == listOf("b.jpg") }
    }

    @Test
    fun theViewerSavesAThumbnailOnlyPhotoOnceItsOriginalArrives() {
        // The inserted item is thumbnail-only, so saving it must first ask the family for its
        // original.
        val far = phone.receivedThumbnail("far.jpg", beach)
        openedOnPhotos()
        ui.waitForDescription("far.jpg")
        ui.onNodeWithContentDescription("far.jpg").performClick()
        ui.waitForDescription(text(R.string.album_download_full_size_label))
        ui.onNodeWithContentDescription(text(R.string.album_download_full_size_label)).performClick()
        val requests = phone.device.db.originalRequestDao()
        // The save has waited until a request row exists for the item.
        ui.waitOn { runBlocking { requests.getByMediaItemId(far) } != null }
        // The original arrives from the family.
        val original = putOnPhone(context, "far.jpg", imageBytes())
        // Marks the item as fully local with the new file's MediaStore id and URI, after which the
        // waiting save completes.
        runBlocking { phone.device.db.mediaItemDao().promoteToFullLocal(far, ContentUris.parseId(original), original.toString(), 1_000, Instant.now()) }
        ui.waitOn { phone.savedToPictures() == listOf("far.jpg") }
    }

    @Test
    fun removesOneThenSeveralSelectedPhotos() {
        openedOnPhotos()
        longPress("a.jpg")
        // The selection count shows 1, then 2 after the tap on c.jpg.
        ui.waitForText("1")
        ui.onNodeWithContentDescription("c.jpg").performClick()
        ui.waitForText("2")
        ui.onNodeWithContentDescription(text(R.string.album_remove_selected_content_description)).performClick()
        ui.waitForText(text(R.string.action_remove))
        ui.onNodeWithText(text(R.string.action_remove)).performClick()
        // Checks the repository, then that the removed tile has left the screen.
        ui.waitOn { phone.mediaOf(beach).map { it.displayName } == listOf("b.jpg") }
        ui.waitOn { ui.onAllNodesWithContentDescription("a.jpg").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sharesAllSelectedPhotosToAnotherAlbum() {
        openedOnPhotos()
        longPress("a.jpg")
        // Select all widens the selection from one photo to all three.
        ui.onNodeWithContentDescription(text(R.string.album_select_all)).performClick()
        ui.waitForText("3")
        ui.onNodeWithContentDescription(text(R.string.photos_share_to_another_album_title)).performClick()
        ui.waitForText("Party")
        ui.onNodeWithText("Party").performClick()
        // Party starts empty, so three items means each shared photo arrived.
        ui.waitOn { phone.mediaOf(party).size == 3 }
    }

    @Test
    fun downloadsTheSelectedOriginals_aFetchThatFailsEndsTheWait() {
        val far = phone.receivedThumbnail("far.jpg", beach)
        openedOnPhotos()
        ui.waitForDescription("far.jpg")
        longPress("a.jpg")
        ui.onNodeWithContentDescription("far.jpg").performClick()
        ui.waitForText("2")
        ui.onNodeWithContentDescription(text(R.string.album_download_full_size_label)).performClick()
        // a.jpg is local and is saved at once, while far.jpg still waits for its original.
        ui.waitOn { phone.savedToPictures() == listOf("a.jpg") }
        // The original of far.jpg is asked of the family; no one can send it.
        val requests = phone.device.db.originalRequestDao()
        ui.waitOn { runBlocking { requests.getByMediaItemId(far) } != null }
        val request = runBlocking { requests.getByMediaItemId(far)!! }
        // Marking the request FAILED ends the wait; the partial-finish message is formatted from
        // these counts and the album name.
        runBlocking { requests.updateState(request.id, OriginalRequestState.FAILED, 3, Instant.now(), "unreachable", Instant.now()) }
        ui.waitForText(context.resources.getQuantityString(R.plurals.msg_download_finished_partial, 1, 1, "Beach", 1))
    }

    @Test
    fun showsAFailedSendAndRetriesIt() {
        val transfers = phone.device.db.mediaTransferDao()
        val failedAt = Instant.parse("2026-01-01T00:00:00Z")
        runBlocking {
            // The failed send of the first photo is stored before launch, so the screen shows the
            // failed status as soon as it opens.
            transfers.upsert(
                MediaTransfer(
                    mediaItemId = shots[0].id, peerId = 99, albumId = beach, state = TransferState.FAILED,
                    attemptCount = 10, lastAttemptAt = failedAt, errorMessage = "unreachable",
                    createdAt = failedAt, updatedAt = failedAt,
                ),
            )
        }
        openedOnPhotos()
        ui.waitForText(text(R.string.media_sync_status_failed))
        ui.onNodeWithText(text(R.string.media_sync_status_failed)).performClick()
        ui.waitForText(text(R.string.media_failure_retry_now))
        ui.onNodeWithText(text(R.string.media_failure_retry_now)).performClick()
        ui.waitForText(text(R.string.msg_retrying))
        ui.waitOn {
            // single requires exactly one transfer row for the photo in this album; the retry sets
            // it back to PENDING.
            runBlocking { transfers.getDetailsForMediaInAlbum(shots[0].id, beach) }.single().state == TransferState.PENDING
        }
    }
}
