/*
 * Launches MainActivity through the LaunchedApp rule and checks what it asks for. A permanent
 * denial of the notification permission leads through a dialog to the app's notification settings.
 * The battery-optimisation exemption is asked on the first launch only, and four periodic works
 * are scheduled. drainStarted empties the started-activity queue, so tests drain before the step
 * whose started activity they inspect.
 */
package com.altalin.ui.start

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.altalin.MainActivity
import com.altalin.data.media.MediaScanScheduler
import com.altalin.data.sync.OriginalFetchScheduler
import com.altalin.data.sync.ReceiverScheduler
import com.altalin.data.sync.SyncScheduler
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** What a launch of an onboarded install asks of the system, and the background work it schedules. */
@RunWith(AppTestRunner::class)
class LaunchPromptsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val app = LaunchedApp()

    @Test
    fun notificationAskDeniedForGoodShowsTheBlockedDialog() {
        val activity = app.compose.activity
        // The request made during launch. The test expects it to hold POST_NOTIFICATIONS alone, so
        // asking for any other permission in the same request fails here.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The user denies and asks not to be asked again (no rationale to show any more).
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Runs what the result handling posted to the main thread, so the dialog exists before it
        // is looked up. The cast below fails if no dialog was shown.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(context.getString(com.altalin.R.string.notification_permission_blocked_title), shadowOf(dialog).title)
        // Empties the intents started during launch, such as the battery request, so the next
        // started activity read after the click is the one the button started.
        drainStarted()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(context.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun batteryAskOnlyOnceAndPeriodicWorkScheduled() {
        app.compose.waitForIdle()
        val started = drainStarted()
        assertEquals(1, started.count { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
        // The next launch does not ask again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(drainStarted().none { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })

        val work = WorkManager.getInstance(context)
        listOf(
            SyncScheduler.PERIODIC_WORK_NAME,
            ReceiverScheduler.PERIODIC_WORK_NAME,
            OriginalFetchScheduler.PERIODIC_WORK_NAME,
            MediaScanScheduler.PERIODIC_WORK_NAME,
        ).forEach { name ->
            val infos = work.getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS)
            // Each name must have exactly one work, and it must be periodic, since periodicityInfo
            // is null for one-time work. The name is the failure message, so it tells which
            // scheduler failed.
            assertEquals(name, 1, infos.size)
            assertTrue(name, infos.single().periodicityInfo != null)
        }
    }

    /**
     * generateSequence stops at the first null, so this takes and removes every queued intent. An
     * empty queue gives an empty list.
     */
    private fun drainStarted(): List<Intent> =
        generateSequence { shadowOf(context).nextStartedActivity }.toList()
}
