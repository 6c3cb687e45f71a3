/*
 * Walks the app's screens with nothing in it: Gallery, Albums and Family each show their empty
 * message. Then a tap on Family's version footer opens the debug screen, whose export button opens
 * diagnostics.
 */
package com.altalin.ui.start

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Each tab, then the debug screen (from Family's version footer) and diagnostics, show their content or empty state. */
@RunWith(AppTestRunner::class)
class ScreensTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule
    val app = LaunchedApp()

    private fun waitFor(text: String) = app.waitFor(text)

    private fun tap(text: String) = app.tap(text)

    @Test
    fun tabsDebugAndDiagnosticsOpen() {
        waitFor(context.getString(R.string.gallery_empty_message))
        tap(context.getString(R.string.nav_albums_label))
        waitFor(context.getString(R.string.albums_empty_message))
        tap(context.getString(R.string.nav_family_label))
        waitFor(context.getString(R.string.family_empty_message))

        // Formatted from the same string and BuildConfig version as the footer, so a version
        // change still matches.
        val footer = hasText(context.getString(R.string.family_version_footer, com.altalin.BuildConfig.VERSION_NAME))
        // onNode needs exactly one node with a scroll action, so a second scrollable list on this
        // screen would fail here.
        app.compose.onNode(hasScrollAction()).performScrollToNode(footer)
        app.compose.onNode(footer).performClick()
        // A literal, not a string resource, so it must match the debug screen's text as written.
        waitFor("Export diagnostics report")
        tap("Export diagnostics report")
        waitFor(context.getString(R.string.diagnostics_title))
        // The report: the last crash, if one was recorded, above the recent log.
        app.await("the diagnostics report") {
            listOf(R.string.diagnostics_crash_title, R.string.diagnostics_recent_log_label).any { app.compose.shows(context.getString(it)) }
        }
    }
}
