package com.altalin.ui.start

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Photos shared from another app's share sheet: one (ACTION_SEND) launches the app, several
 * (ACTION_SEND_MULTIPLE) reach the running app; each time the Gallery imports them and asks once
 * for the album they go into.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharedFilesIntentTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private fun photo(name: String): Uri = putOnPhone(context, name, imageBytes(), "Pictures")

    init {
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    @get:Rule
    val app = LaunchedApp(intent = {
        Intent(Intent.ACTION_SEND).setClass(it, MainActivity::class.java).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, photo("one.jpg"))
    })

    /** Taps by the click action (as TalkBack does): the album picker sheet covers the screen. */
    private fun select(text: String) =
        app.compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** The Gallery asks for the album, with the [shared] photos imported as its selection. */
    private fun asksForTheAlbum(shared: Int) {
        app.waitFor(context.getString(R.string.gallery_share_to_album_title))
        app.waitFor(context.resources.getQuantityString(R.plurals.album_selected_count, shared, shared))
    }

    @Test
    fun sharedPhotosReachTheGalleryOnce() {
        asksForTheAlbum(1)
        // Consumed: leaving the Gallery and coming back does not ask again.
        select(context.getString(R.string.nav_albums_label))
        app.await("the Albums tab") { !app.compose.shows(context.getString(R.string.gallery_share_to_album_title)) }
        select(context.getString(R.string.nav_gallery_label))
        app.compose.mainClock.advanceTimeBy(2_000)
        assertFalse("asked again", app.compose.shows(context.getString(R.string.gallery_share_to_album_title)))

        app.deliver(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo("two.jpg"), photo("three.jpg"))),
        )
        asksForTheAlbum(2)
    }
}
