/*
 * Exercises the Albums tab of the app launched without extras. Groups Home and Friends and the
 * album Beach (two photos, in Home) are created while the test instance is built. Each test
 * reaches the tab through openAlbumsTab, and menuOf goes on to an album's long-press menu and taps
 * one action. Results are checked on screen and in the repositories or MediaStore through
 * AlbumsOnPhone.
 */
package com.altalin.ui.albums

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The Albums tab of the started app: the list with its group tabs, a new album, and each album's actions. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumsTabTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val phone = AlbumsOnPhone()
    private val home = phone.group("Home")
    private val friends = phone.group("Friends")
    private val shots = phone.photos("a.jpg", "b.jpg")
    private val beach = phone.album("Beach", shots, home)

    @get:Rule val app = LaunchedApp()
    private val ui get() = app.compose

    @After fun release() = phone.release()

    private fun openAlbumsTab() {
        ui.waitForText(context.getString(R.string.nav_albums_label))
        // The first of the nodes with this label is taken, since onNodeWithText fails when more
        // than one matches.
        ui.onAllNodesWithText(context.getString(R.string.nav_albums_label))[0].performClick()
    }

    private fun menuOf(album: String, action: Int) {
        openAlbumsTab()
        ui.waitForText(album)
        // A long click on the album's card opens its action menu.
        ui.onNodeWithText(album).performTouchInput { longClick() }
        ui.waitForText(context.getString(action))
        ui.onNodeWithText(context.getString(action)).performClick()
    }

    @Test
    fun listShowsGroupTabsWithEachAlbumsCoverAndCount_andATapOpensTheAlbum() {
        // Party belongs to Friends, so it shows only under that group's tab.
        phone.album("Party", groupId = friends)
        openAlbumsTab()
        ui.waitForText("Beach")
        // Under Home only Beach is listed, with its two-photo count.
        ui.onNodeWithText(context.resources.getQuantityString(R.plurals.album_photo_count, 2, 2)).assertExists()
        ui.onNodeWithText("Party").assertDoesNotExist()
        ui.onNodeWithText("Friends").performClick()
        ui.waitForText("Party")
        ui.onNodeWithText("Beach").assertDoesNotExist()
        // Party has no photos, so the quantity-0 plural is shown.
        ui.onNodeWithText(context.resources.getQuantityString(R.plurals.album_photo_count, 0, 0)).assertExists()
        // The card's cover is the album's photo.
        val cover = runBlocking { phone.albums.observeAlbumCover(beach).first() }.coverContentUri
        assertEquals(true, cover in shots.map { it.contentUri })

        ui.onNodeWithText("Home").performClick()
        ui.waitForText("Beach")
        ui.onNodeWithText("Beach").performClick()
        ui.waitForDescription("a.jpg")
        ui.waitForDescription("b.jpg")
    }

    @Test
    fun newAlbumNeedsANameThenOpensWithThePicker() {
        openAlbumsTab()
        ui.waitForDescription(context.getString(R.string.album_create_new_album_button))
        ui.onNodeWithContentDescription(context.getString(R.string.album_create_new_album_button)).performClick()
        ui.waitForText(context.getString(R.string.action_create))
        val create = ui.onNodeWithText(context.getString(R.string.action_create))
        create.assertIsNotEnabled()
        // A name of only spaces keeps Create disabled.
        ui.onNode(hasSetTextAction()).performTextInput("   ")
        create.assertIsNotEnabled()
        // performTextInput adds to the spaces already typed; albumNamed("Trip") finding one album
        // shows the name is stored without them.
        ui.onNode(hasSetTextAction()).performTextInput("Trip")
        create.assertIsEnabled().performClick()

        // After creation the photo picker opens, offering both picking photos and adding a whole
        // folder.
        ui.waitForText(context.getString(R.string.gallery_select_photos_title))
        ui.onNodeWithText(context.getString(R.string.gallery_add_whole_album_title)).assertExists()
        assertEquals(1, phone.albumNamed("Trip").size)
    }

    @Test
    fun downloadsAWholeAlbumsOriginals() {
        menuOf("Beach", R.string.album_download_full_size_label)
        // The all-saved message is formatted with a count of 2 and the album name.
        ui.waitForText(context.resources.getQuantityString(R.plurals.msg_download_finished_all_saved, 2, 2, "Beach"))
        assertEquals(listOf("a.jpg", "b.jpg"), phone.savedToPictures().sorted())
    }

    @Test
    fun sharesAnAlbumToAnotherGroup() {
        menuOf("Beach", R.string.album_share_to_another_group_title)
        // The group in the sheet, not the tab of the same name.
        val friendsInSheet = hasText("Friends") and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        ui.waitFor(friendsInSheet)
        ui.onNode(friendsInSheet).performClick()
        // Sharing to another group makes a second album named Beach.
        ui.waitOn { phone.albumNamed("Beach").size == 2 }
        val copy = phone.albumNamed("Beach").single { it.id != beach }
        // The copy is the one whose id differs from the original, and it belongs to Friends.
        assertEquals(friends, copy.groupId)
        // Compared as sets, since only the items matter and not their order.
        ui.waitOn { phone.mediaOf(copy.id).map { it.id }.toSet() == shots.map { it.id }.toSet() }
    }

    @Test
    fun leavesAnAlbum() {
        menuOf("Beach", R.string.album_leave_sharing_group_title)
        ui.waitForText(context.getString(R.string.album_leave_confirm_title))
        ui.onNodeWithText(context.getString(R.string.action_leave)).performClick()
        // Leaving removes the album from the list and from the repository.
        ui.waitOn { ui.onAllNodesWithText("Beach").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, phone.albumNamed("Beach").size)
    }
}
