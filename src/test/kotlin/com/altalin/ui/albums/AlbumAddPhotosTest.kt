/*
 * Checks the three ways the album screen adds the phone's photos to an album, with the app
 * launched straight into Beach through the album-id extra. Each test opens the add-photos menu
 * with choose, picks a source, completes it, then polls the repository with waitOn until the
 * album's names match. The photos and the album are put on the phone while the test instance is
 * built, before the launch rule starts the activity, and release resets WorkManager after each
 * test.
 */
package com.altalin.ui.albums

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Adding the phone's photos to an album: picked in the app's picker, in the system picker, or a whole folder. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumAddPhotosTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val phone = AlbumsOnPhone()
    /**
     * Building this puts a.jpg and b.jpg in the camera folder, so the in-app picker has them to
     * show.
     */
    private val camera = phone.photos("a.jpg", "b.jpg")
    /**
     * These sit in Pictures/Trip, the folder the whole-folder test picks; photos returns them
     * sorted by name.
     */
    private val trip = phone.photos("t1.jpg", "t2.jpg", folder = "Pictures/Trip")
    private val beach = phone.album("Beach")

    /**
     * The lambda gets a context and builds the launch intent; the Beach id in the extra makes the
     * app open on that album.
     */
    @get:Rule val app = LaunchedApp(intent = { Intent(it, MainActivity::class.java).putExtra(MainActivity.EXTRA_ALBUM_ID, beach) })
    private val ui get() = app.compose

    @After fun release() = phone.release()

    private fun text(id: Int) = context.getString(id)
    /**
     * Sorted, so comparing with an expected list does not depend on the repository's order.
     */
    private fun inAlbum() = phone.mediaOf(beach).map { it.displayName }.sorted()

    /**
     * Both waits are needed because the button and then the menu appear only after asynchronous
     * composition.
     */
    private fun choose(source: Int) {
        ui.waitForDescription(text(R.string.album_detail_add_photos_label))
        ui.onNodeWithContentDescription(text(R.string.album_detail_add_photos_label)).performClick()
        ui.waitForText(text(source))
        ui.onNodeWithText(text(source)).performClick()
    }

    @Test
    fun addsPhotosPickedInTheAppsPicker() {
        choose(R.string.gallery_select_photos_title)
        ui.waitForDescription("b.jpg")
        ui.onNodeWithContentDescription("b.jpg").performClick()
        // The button's label joins the add text and the quantity-1 plural with " · ", so the
        // matched text must be built the same way to match exactly.
        val add = text(R.string.action_add) + " · " + context.resources.getQuantityString(R.plurals.album_selected_count, 1, 1)
        ui.waitForText(add)
        ui.onNodeWithText(add).performClick()
        // waitOn idles the main looper each round, letting the app's coroutine finish writing the
        // album.
        ui.waitOn { inAlbum() == listOf("b.jpg") }
    }

    @Test
    fun addsPhotosPickedInTheSystemPicker() {
        // The returned content URI becomes the result the system picker hands back.
        val picked = putOnPhone(context, "s.jpg", imageBytes())
        choose(R.string.gallery_select_photos_title)
        ui.waitForDescription(text(R.string.gallery_select_photos_subtitle))
        ui.onNodeWithContentDescription(text(R.string.gallery_select_photos_subtitle)).performClick()
        // Idling first ensures the click's activity launch has been recorded before it is read.
        ui.waitForIdle()
        val activity = shadowOf(ui.activity)
        val request = activity.nextStartedActivityForResult
        // Delivers RESULT_OK with the picked URI as data to the pending request, as if the system
        // picker had returned.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        ui.waitOn { inAlbum() == listOf("s.jpg") }
    }

    @Test
    fun addsAWholeFolder() {
        choose(R.string.gallery_add_whole_album_title)
        // The folder row is formatted from its name and a count of 2, matching the two trip
        // photos.
        val folder = context.getString(R.string.gallery_album_with_count, "Trip", 2)
        ui.waitForText(folder)
        ui.onNodeWithText(folder).performClick()
        ui.waitOn { inAlbum() == trip.map { it.displayName } }
    }
}
