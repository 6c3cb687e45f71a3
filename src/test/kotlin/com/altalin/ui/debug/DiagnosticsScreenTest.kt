/*
 * Drives the diagnostics report through the launched app's screens and checks what it shows,
 * copies and shares against DiagnosticsLog itself. Each test first writes log lines or crashes a
 * thread, then calls openDiagnostics, which goes through the debug screen and waits for the log
 * section before any check runs. Copied text is read back from the system clipboard. Shared text
 * is read from the chooser activity that Robolectric records as started.
 */
package com.altalin.ui.debug

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The diagnostics report, opened from the debug screen of the started app. */
@RunWith(AppTestRunner::class)
class DiagnosticsScreenTest {
    @get:Rule val app = LaunchedApp()
    private val ui get() = app.compose
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before each test, ahead of any log write or crash in it.
     */
    @Before fun logHere() = logToThisApp()

    private fun openDiagnostics() {
        ui.openDebug()
        ui.onNodeWithText("Export diagnostics report").performClick()
        // Waiting for the log heading means the report has rendered before a test inspects it.
        ui.waitFor("Recent log")
    }

    /**
     * Null when the clipboard is empty or its first item has no text; only the service itself is
     * forced non-null.
     */
    private fun clipboardText() =
        context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun showsTheLastCrashAndCopiesIt() {
        // join makes the uncaught exception happen before the report opens, so there is a crash to
        // show.
        thread(name = "worker-9") { throw IllegalStateException("boom in the field") }.join()
        openDiagnostics()

        ui.waitFor("Last crash")
        ui.show(hasText("IllegalStateException: boom in the field", substring = true))
        ui.onNodeWithText("Copy crash report").performClick()
        // The copied text must equal the stored crash in full, not just contain the line shown on
        // screen.
        assertEquals(DiagnosticsLog.readLastCrash(), clipboardText())
    }

    @Test
    fun filtersTheLogByTag() {
        DiagnosticsLog.i("Alpha", "first report line")
        DiagnosticsLog.w("Beta", "second report line")
        openDiagnostics()
        ui.show(hasText("W/Beta: second report line", substring = true))

        ui.scrollTo(hasText("Alpha"))
        // Clicking the Alpha tag should filter the list down to Alpha's lines.
        ui.onNode(hasText("Alpha")).performScrollTo().performClick()
        ui.show(hasText("I/Alpha: first report line", substring = true))
        // endsWith catches the Beta line even when other text comes before it.
        assertTrue(ui.texts().none { it.endsWith("W/Beta: second report line") })
    }

    @Test
    fun copiesAndSharesTheLog() {
        DiagnosticsLog.i("Report", "a line to copy and share")
        openDiagnostics()

        ui.onNodeWithText("Copy full log").performClick()
        assertTrue(clipboardText().orEmpty().contains("I/Report: a line to copy and share"))

        ui.onNodeWithText("Share").performClick()
        // The chooser wraps the real send intent; its stream URI is opened through the content
        // resolver so the shared bytes themselves are checked.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        val shared = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertTrue(shared.contains("I/Report: a line to copy and share"))
    }
}
