package com.altalin.ui.start

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.domain.repository.AlbumRepository
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.TestDevice
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Photos shared from another app's share sheet: one (ACTION_SEND) launches the app, several
 * (ACTION_SEND_MULTIPLE) reach the running app; each time the Gallery asks for the album once and
 * the photos go into it.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharedFilesIntentTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val albums: AlbumRepository = TestDevice.app().get("bindAlbumRepositoryProvider")
    private val trip: Long = runBlocking { albums.createAlbum("Trip") }
    private fun photo(name: String): Uri = putOnPhone(context, name, imageBytes(), "Pictures")

    init {
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    @get:Rule
    val app = LaunchedApp(intent = {
        Intent(Intent.ACTION_SEND).setClass(it, MainActivity::class.java).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, photo("one.jpg"))
    })

    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun putIntoTrip(count: Int) {
        val picker = context.getString(R.string.gallery_share_to_album_title)
        app.compose.waitUntil(10_000) { shows(picker) }
        app.compose.onAllNodes(hasText("Trip") and hasClickAction()).onFirst().performClick()
        app.compose.waitUntil(10_000) { runBlocking { albums.observeAlbumWithMedia(trip).first()?.media.orEmpty().size == count } }
        app.compose.mainClock.advanceTimeBy(2_000)
        assertEquals("the album picker came back", false, shows(picker))
    }

    @Test
    fun sharedPhotosGoIntoTheChosenAlbum() {
        putIntoTrip(1)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
            app.compose.activity,
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo("two.jpg"), photo("three.jpg"))),
        )
        putIntoTrip(3)
    }
}
