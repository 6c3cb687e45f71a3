package com.altalin.ui.start

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.ui.onboarding.OnboardingStore
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * A later launch: an install from before onboarding existed (it only has the legacy "battery
 * optimisation asked" flag) and whose tour is done goes straight to the tabs, without onboarding or tour.
 */
@RunWith(AppTestRunner::class)
class LaterLaunchTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private val legacyInstall = context.getSharedPreferences("altalin_main_activity", Context.MODE_PRIVATE)
        .edit().putBoolean("battery_optimization_asked", false).commit()

    @get:Rule
    val app = LaunchedApp(onboarded = false, tourDone = true)

    private fun shows(res: Int) = app.compose.onAllNodesWithText(context.getString(res)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun legacyInstallGoesStraightToTheTabs() {
        app.compose.waitUntil(10_000) { shows(R.string.gallery_empty_message) }
        assertTrue(OnboardingStore(context).isComplete())
        assertTrue(!shows(R.string.onboarding_welcome_title) && !shows(R.string.app_tour_gallery_title))
    }
}
