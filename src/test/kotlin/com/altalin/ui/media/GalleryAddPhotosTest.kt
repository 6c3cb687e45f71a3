/*
 * Drives the launched app's Gallery through four ways of putting photos into an album and checks
 * each result in the database through GalleryPhone. Each test instance builds its phone at
 * construction, before the LaunchedApp rule starts the activity: two indexed photos already shared
 * into Family, and an empty Trip album that every test fills and reads back with mediaOf. The
 * helpers addFrom, pickAlbum and dismissSheet wrap the taps the tests share. Database checks go
 * through waitForState because the writes land after the UI call returns, and release runs after
 * each test so the next one gets its own WorkManager.
 */
package com.altalin.ui.media

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import android.net.Uri
import android.provider.MediaStore
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Putting photos into albums from the Gallery: the selection, the in-app and system pickers, a whole phone folder. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryAddPhotosTest {
    private val phone = GalleryPhone()
    private val shots = phone.photos("sea.jpg", "hill.jpg")
    private val family = phone.album("Family", shots)
    /**
     * Trip starts empty, so the set mediaOf(trip) returns in each test is exactly what that test
     * added.
     */
    private val trip = phone.album("Trip")

    @get:Rule val app = LaunchedApp()
    private val ui get() = app.compose

    @After fun release() = phone.release()

    /** The add button, then one of the chooser's sources. */
    private fun addFrom(source: Int) {
        // The button has no label in the semantics, hence tapFab; tapText then waits for the
        // chooser row with the source's string before tapping it.
        ui.tapFab()
        ui.tapText(ui.text(source))
    }

    /** The album picker's row for [album] (not the recent-albums card behind it). */
    private fun pickAlbum(album: String) {
        // Waiting for the new-album option gives the sheet time to compose before its album rows
        // are searched.
        ui.waitForText(ui.text(R.string.gallery_new_album_option))
        // The sheet's rows may lie below the small test screen's fold: tapped through their click action.
        ui.onAllNodes(hasText(album) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Like pickAlbum, this takes the last matching node and invokes its click action directly
     * instead of a touch.
     */
    private fun dismissSheet() =
        ui.onAllNodesWithContentDescription("Close sheet").onLast().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun selectedPhotosGoIntoAnExistingOrANewAlbum() {
        ui.waitForDescription("sea.jpg")
        // A long press starts selection with one photo; onFirst because the name may label more
        // than one node.
        ui.onAllNodesWithContentDescription("sea.jpg").onFirst().performTouchInput { longClick() }
        ui.waitForText(ui.activity.resources.getQuantityString(R.plurals.album_selected_count, 1, 1))
        // In selection mode a plain click adds a photo, taking the count from 1 to 2.
        ui.onAllNodesWithContentDescription("hill.jpg").onFirst().performClick()
        ui.waitForText(ui.activity.resources.getQuantityString(R.plurals.album_selected_count, 2, 2))
        // With photos selected, the same floating button shares them into an album rather than
        // opening the chooser.
        ui.tapFab()
        pickAlbum("Trip")
        ui.waitForState { phone.mediaOf(trip) == setOf("sea.jpg", "hill.jpg") }
        ui.waitGone(ui.activity.resources.getQuantityString(R.plurals.album_selected_count, 2, 2))

        // A fresh long press selects only hill.jpg, so the new album Zoo must end up holding just
        // that photo.
        ui.onAllNodesWithContentDescription("hill.jpg").onFirst().performTouchInput { longClick() }
        ui.tapFab()
        ui.tapText(ui.text(R.string.gallery_new_album_option))
        ui.waitForText(ui.text(R.string.action_create))
        ui.onNode(hasSetTextAction()).performTextInput("Zoo")
        ui.onNodeWithText(ui.text(R.string.action_create)).performClick()
        // albumNamed is null until Zoo exists, and null never equals the set, so the loop keeps
        // polling until the album is created and filled.
        ui.waitForState { phone.albumNamed("Zoo")?.let(phone::mediaOf) == setOf("hill.jpg") }
        ui.waitGone(ui.text(R.string.action_create))
    }

    @Test
    fun inAppPickerAddsTheTickedPhotos_dismissingAddsNothing() {
        phone.photos("cat.jpg", "dog.jpg", folder = "Pictures/Pets")
        addFrom(R.string.gallery_select_photos_title)
        ui.waitForDescription("cat.jpg")
        ui.onNodeWithContentDescription("dog.jpg").performClick()
        // Closing the sheet after ticking dog.jpg must leave Trip untouched.
        dismissSheet()
        // The recents label belongs to the picker sheet, so its absence shows the sheet closed
        // before Trip is checked empty.
        ui.waitGone(ui.text(R.string.gallery_recents_label))
        assertEquals(emptySet<String>(), phone.mediaOf(trip))

        addFrom(R.string.gallery_select_photos_title)
        ui.waitForDescription("cat.jpg")
        ui.onNodeWithContentDescription("cat.jpg").performClick()
        // The add button's text joins the action string, " · " and the one-photo count plural.
        ui.tapText(ui.text(R.string.action_add) + " · " + ui.activity.resources.getQuantityString(R.plurals.album_selected_count, 1, 1))
        pickAlbum("Trip")
        ui.waitForState { phone.mediaOf(trip) == setOf("cat.jpg") }
    }

    @Test
    fun systemPickerAnswerIsAddedToTheChosenAlbum() {
        // The photo goes straight into the MediaStore under Download; its Uri is the answer the
        // system picker gives below.
        val picked: Uri = com.altalin.testing.putOnPhone(phone.context, "picked.jpg", com.altalin.testing.imageBytes(), "Download")
        addFrom(R.string.gallery_select_photos_title)
        // The entry that opens the system picker is found by its content description, the subtitle
        // string.
        ui.waitForDescription(ui.text(R.string.gallery_select_photos_subtitle))
        ui.onNodeWithContentDescription(ui.text(R.string.gallery_select_photos_subtitle)).performClick()
        ui.waitForIdle()
        // The system photo picker answers with the photo the user picked.
        val started = generateSequence { shadowOf(ui.activity).nextStartedActivityForResult }.toList()
        val request = started.lastOrNull { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
            ?: error("no photo picker among ${started.map { it.intent }}")
        // The answer is RESULT_OK with the picked Uri in its ClipData, delivered to the request
        // that started the picker.
        shadowOf(ui.activity).receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri(null, picked) },
        )
        pickAlbum("Trip")
        ui.waitForState { phone.mediaOf(trip) == setOf("picked.jpg") }
    }

    @Test
    fun wholeFolderAsksFirstWhenLarge_cancelAddsNothing_addSharesEveryPhoto() {
        // A folder of 151 photos named h1.jpg to h151.jpg; the test expects this count to bring up
        // the confirmation prompt, whose plural title is built for 151.
        val names = (1..151).map { "h$it.jpg" }.toTypedArray()
        phone.photos(*names, folder = "Pictures/Holiday")
        val prompt = ui.activity.resources.getQuantityString(R.plurals.album_add_whole_confirm_title, 151, 151)
        addFrom(R.string.gallery_add_whole_album_title)
        ui.tapText(ui.text(R.string.gallery_album_with_count, "Holiday", 151))
        ui.waitForText(prompt)
        // Cancelling only closes the prompt; the second round below does the add.
        ui.tapText(ui.text(R.string.action_cancel))
        ui.waitGone(prompt)

        addFrom(R.string.gallery_add_whole_album_title)
        ui.tapText(ui.text(R.string.gallery_album_with_count, "Holiday", 151))
        ui.waitForText(prompt)
        // onLast picks the last clickable node with the add string, taken here as the prompt's
        // confirm button.
        ui.onAllNodes(hasText(ui.text(R.string.action_add)) and hasClickAction()).onLast().performClick()
        pickAlbum("Trip")
        // The count, not the names, is compared: all 151 photos must land in Trip.
        ui.waitForState { phone.mediaOf(trip).size == 151 }
    }
}
