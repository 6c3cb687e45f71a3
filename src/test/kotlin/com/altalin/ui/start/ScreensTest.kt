package com.altalin.ui.start

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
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

    private fun waitFor(text: String) =
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = app.compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    @Test
    fun tabsDebugAndDiagnosticsOpen() {
        waitFor(context.getString(R.string.gallery_empty_message))
        tap(context.getString(R.string.nav_albums_label))
        waitFor(context.getString(R.string.albums_empty_message))
        tap(context.getString(R.string.nav_family_label))
        waitFor(context.getString(R.string.family_empty_message))

        val footer = hasText(context.getString(R.string.family_version_footer, com.altalin.BuildConfig.VERSION_NAME))
        app.compose.onNode(hasScrollAction()).performScrollToNode(footer)
        app.compose.onNode(footer).performClick()
        waitFor("Export diagnostics report")
        // The debug screen lists the periodic workers.
        waitFor("workers")
        tap("Export diagnostics report")
        waitFor(context.getString(R.string.diagnostics_title))
        app.compose.waitUntil(10_000) {
            app.compose.onAllNodesWithText(context.getString(R.string.diagnostics_recent_log_label)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
