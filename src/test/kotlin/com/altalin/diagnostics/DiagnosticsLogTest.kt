/*
 * Installs `DiagnosticsLog`, writes an info event, and crashes a named thread with an uncaught
 * exception. It then expects the event in the recent log, and a crash record starting with "FATAL"
 * that names the thread and the exception.
 */
package com.altalin.diagnostics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.altalin.testing.AppTestRunner
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class DiagnosticsLogTest {
    @Test
    fun eventsAreKeptAndAnUncaughtCrashIsRecorded() {
        DiagnosticsLog.install(ApplicationProvider.getApplicationContext())
        DiagnosticsLog.i("Pairing", "showing QR")

        assertTrue(DiagnosticsLog.readRecentLog().contains("I/Pairing: showing QR"))

        // `join` returns only after the dying thread has run its uncaught-exception handler, so
        // the crash is recorded before it is read.
        thread(name = "worker-7") { throw IllegalStateException("boom") }.join()

        val crash = DiagnosticsLog.readLastCrash().orEmpty()
        // The crash text is passed as the message, so a failed check prints what was recorded.
        assertTrue(crash, crash.startsWith("FATAL") && crash.contains("thread=worker-7"))
        assertTrue(crash.contains("IllegalStateException: boom"))
        assertTrue(DiagnosticsLog.readRecentLog().contains("IllegalStateException: boom"))
    }
}
