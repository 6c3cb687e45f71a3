/*
 * Runs the launched app's Gallery against a GalleryPhone holding sea.jpg and hill.jpg, both shared
 * into Family so each has a transfer to Ann and a sync badge. The column test measures a tile
 * through tileWidth and compares it with the two-column width, across an activity recreate. The
 * viewer test pages with a swipe and reads the saved file back from MediaStore; the sync test
 * marks a transfer FAILED before tapping its badge and reads the transfer states after the retry.
 */
package com.altalin.ui.media

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.altalin.R
import com.altalin.data.local.entity.TransferState
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The Gallery tab of the started app: the grid and its columns, the viewer, a photo's sync details. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTabTest {
    private val phone = GalleryPhone()
    private val shots = phone.photos("sea.jpg", "hill.jpg")
    private val family = phone.album("Family", shots)

    @get:Rule val app = LaunchedApp()
    private val ui get() = app.compose

    @After fun release() = phone.release()

    /**
     * Width in pixels of the first node labelled [name], the grid tile while the viewer is closed.
     */
    private fun tileWidth(name: String) = ui.onAllNodesWithContentDescription(name).onFirst().fetchSemanticsNode().size.width

    @Test
    fun gridSwitchesBetweenTwoAndThreeColumns_keptAcrossLaunches() {
        ui.waitForDescription("sea.jpg")
        val two = tileWidth("sea.jpg")
        ui.onNodeWithContentDescription(ui.text(R.string.grid_columns_switch_to_3)).performClick()
        ui.waitForDescription(ui.text(R.string.grid_columns_switch_to_2))
        // Three columns shrink each tile; a width under 80% of the two-column one, say under 240
        // for 300, shows the switch without an exact pixel value.
        ui.waitUntil(5_000) { tileWidth("sea.jpg") < two * 0.8 }

        // Recreating the activity checks that the three-column choice survives a new screen.
        ui.activityRule.scenario.recreate()
        ui.waitForDescription("sea.jpg")
        ui.waitForDescription(ui.text(R.string.grid_columns_switch_to_2))
        assertTrue(tileWidth("sea.jpg") < two * 0.8)
        ui.onNodeWithContentDescription(ui.text(R.string.grid_columns_switch_to_2)).performClick()
        // Back at two columns, the width must equal the first measure exactly.
        ui.waitUntil(5_000) { tileWidth("sea.jpg") == two }
    }

    @Test
    fun viewerOpensPagesSavesThePhotoAndCloses() {
        ui.waitForDescription("sea.jpg")
        ui.onAllNodesWithContentDescription("sea.jpg").onFirst().performClick()
        // Opening the viewer adds a second node with the same description, the page over the grid
        // tile, hence count 2.
        ui.waitForDescription("sea.jpg", count = 2)
        // onLast is the viewer page; a left swipe moves to the next photo, hill.jpg.
        ui.onAllNodesWithContentDescription("sea.jpg").onLast().performTouchInput { swipeLeft() }
        ui.waitForDescription("hill.jpg", count = 2)
        ui.waitForIdle()
        ui.onNodeWithContentDescription(ui.text(R.string.album_download_full_size_label)).performClick()
        ui.waitForText(ui.text(R.string.msg_photo_saved))
        // Only hill.jpg lands under Pictures, so the saved photo is the page shown, not the one
        // first opened.
        assertEquals(listOf("hill.jpg"), phone.savedToPictures())

        ui.onNodeWithContentDescription(ui.text(R.string.action_back)).performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithContentDescription(ui.text(R.string.album_download_full_size_label)).fetchSemanticsNodes().isEmpty() }
        // With the viewer closed, hill.jpg again labels only its grid tile.
        ui.onAllNodesWithContentDescription("hill.jpg").assertCountEquals(1)
    }

    @Test
    fun syncDetailsShowEachMember_andRetryRequeuesTheFailedTransfer() {
        // Marking Ann's transfer FAILED and recomputing the photo's status gives it the failed
        // badge tapped next.
        phone.transferTo(shots[0], TransferState.FAILED, "unreachable")
        ui.tapText(ui.text(R.string.media_sync_status_failed))
        ui.waitForText(ui.text(R.string.media_sync_details_title))
        ui.waitForText("Ann")
        ui.tapText(ui.text(R.string.media_failure_retry_now))
        ui.waitForText(ui.text(R.string.msg_retrying))
        ui.waitGone(ui.text(R.string.media_sync_details_title))
        // The retry puts Ann's one transfer back to PENDING.
        assertEquals(listOf(TransferState.PENDING), phone.transferStates(shots[0]))
    }
}
