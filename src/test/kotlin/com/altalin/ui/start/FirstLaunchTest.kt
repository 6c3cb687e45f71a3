package com.altalin.ui.start

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.ui.onboarding.OnboardingStore
import com.altalin.ui.tour.AppTourStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A fresh install: the splash, onboarding (kept once done), then the tabs with the first-run tour. */
@RunWith(AppTestRunner::class)
class FirstLaunchTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule
    val app = LaunchedApp(onboarded = false, tourDone = false)

    private fun shows(res: Int) = app.compose.onAllNodesWithText(context.getString(res)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(res: Int) = app.compose.waitUntil(10_000) { shows(res) }

    @Test
    fun splashThenOnboardingThenTabsWithTheTour() {
        val compose = app.compose
        compose.mainClock.autoAdvance = false
        // The branded splash: a plain surface, no text yet.
        assertEquals(0, compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes().size)
        compose.mainClock.advanceTimeBy(700)
        compose.mainClock.autoAdvance = true
        waitFor(R.string.onboarding_welcome_title)
        assertFalse(OnboardingStore(context).isComplete())

        compose.onNodeWithText(context.getString(R.string.onboarding_skip)).performClick()
        // Onboarding is kept, and the tabs open with the tour on the Gallery.
        waitFor(R.string.gallery_empty_message)
        assertTrue(OnboardingStore(context).isComplete())
        waitFor(R.string.app_tour_gallery_title)
        assertFalse(AppTourStore(context).isComplete())
        compose.onNodeWithText(context.getString(R.string.tour_next)).performClick()
        compose.onNodeWithText(context.getString(R.string.tour_next)).performClick()
        // The third step takes the user to the Albums tab.
        waitFor(R.string.albums_empty_message)
        compose.onNodeWithText(context.getString(R.string.tour_skip)).performClick()
        compose.waitUntil(10_000) { !shows(R.string.tour_skip) }
        assertTrue(AppTourStore(context).isComplete())

        // The first run left the battery exemption for later: the next launch asks for it.
        val started = { generateSequence { shadowOf(context as Application).nextStartedActivity }.toList() }
        started()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(started().any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
    }
}
