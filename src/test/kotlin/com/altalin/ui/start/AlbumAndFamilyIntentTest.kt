package com.altalin.ui.start

import android.app.Application
import android.content.Intent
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
    private val trip: Long = runBlocking { albums.createAlbum("Trip") }

    @get:Rule
    val app = LaunchedApp(intent = { Intent(it, MainActivity::class.java).putExtra(MainActivity.EXTRA_ALBUM_ID, trip) })

    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = app.compose.waitUntil(10_000) { shows(text) }

    private fun tap(text: String) = app.compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    @Test
    fun albumOpensOnceThenFamilyOpensOnce() {
        waitFor("Trip")
        app.compose.activity.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(context.getString(R.string.gallery_empty_message))
        app.compose.mainClock.advanceTimeBy(2_000)
        assertFalse("the album opened again", shows("Trip"))

        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
            app.compose.activity,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_FAMILY, true),
        )
        waitFor(context.getString(R.string.family_empty_message))
        tap(context.getString(R.string.nav_gallery_label))
        waitFor(context.getString(R.string.gallery_empty_message))
        app.compose.mainClock.advanceTimeBy(2_000)
        assertFalse("Family opened again", shows(context.getString(R.string.family_empty_message)))
    }
}
