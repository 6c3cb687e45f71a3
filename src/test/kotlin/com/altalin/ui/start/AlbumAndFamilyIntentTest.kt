/*
 * Launches MainActivity with EXTRA_ALBUM_ID set to a Trip album created before launch, then checks
 * that the album opens once and that Family, asked for later through deliver with
 * EXTRA_OPEN_FAMILY, also opens only once.
 */
package com.altalin.ui.start

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.domain.repository.AlbumRepository
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Launched from a notification about an album: the album opens once; later the open-family extra
 * (delivered to the running app) opens Family once.
 */
@RunWith(AppTestRunner::class)
class AlbumAndFamilyIntentTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val albums: AlbumRepository = TestDevice.app().get("bindAlbumRepositoryProvider")
    /**
     * Created at construction, before the rule builds its launch intent, so the lambda can put
     * this id into the extra.
     */
    private val trip: Long = runBlocking { albums.createAlbum("Trip") }

    @get:Rule
    val app = LaunchedApp(intent = { Intent(it, MainActivity::class.java).putExtra(MainActivity.EXTRA_ALBUM_ID, trip) })

    @Test
    fun albumOpensOnceThenFamilyOpensOnce() {
        app.waitFor("Trip")
        // Back from the album lands on the Gallery, whose empty state shows since the library
        // holds no photos.
        app.compose.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor(context.getString(R.string.gallery_empty_message))
        // Advancing the test clock gives any replay of the extra time to reopen the album before
        // the check.
        app.compose.mainClock.advanceTimeBy(2_000)
        assertFalse("the album opened again", app.compose.shows("Trip"))

        app.deliver(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_FAMILY, true))
        app.waitFor(context.getString(R.string.family_empty_message))
        // The pause lets Family settle before leaving it; advancing after the Gallery returns
        // gives any replay time to show Family again.
        app.compose.mainClock.advanceTimeBy(1_000)
        app.tap(context.getString(R.string.nav_gallery_label))
        app.waitFor(context.getString(R.string.gallery_empty_message))
        app.compose.mainClock.advanceTimeBy(2_000)
        assertFalse("Family opened again", app.compose.shows(context.getString(R.string.family_empty_message)))
    }
}
