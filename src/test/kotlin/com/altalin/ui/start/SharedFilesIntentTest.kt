package com.altalin.ui.start

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Photos shared from another app's share sheet: one (ACTION_SEND) launches the app, several
 * (ACTION_SEND_MULTIPLE) reach the running app; each time the Gallery asks for the album once and
 * the photos go into it.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen, so that the album picker sheet shows its albums.
@Config(qualifiers = "w411dp-h891dp-xhdpi")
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

    private fun putIntoTrip(shared: Int, count: Int) {
        val picker = context.getString(R.string.gallery_share_to_album_title)
        app.waitFor(picker)
        // Once imported, the shared photos are the gallery's selection.
        val selected = context.resources.getQuantityString(R.plurals.album_selected_count, shared, shared)
        app.waitFor(selected)
        app.tap("Trip")
        app.await("$count photos in Trip") { runBlocking { albums.observeAlbumWithMedia(trip).first()?.media.orEmpty().size == count } }
        app.compose.mainClock.advanceTimeBy(2_000)
        assertEquals("the album picker came back", false, app.compose.shows(picker))
    }

    @Test
    fun sharedPhotosGoIntoTheChosenAlbum() {
        putIntoTrip(1, 1)
        app.deliver(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo("two.jpg"), photo("three.jpg"))),
        )
        putIntoTrip(2, 3)
    }
}
