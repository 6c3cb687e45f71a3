/*
 * Runs a relay wake as a WorkManager job on Dispatchers.IO: it starts relay presence, dispatches
 * one channel if the input names it, and then waits in a shared drain window. The window is given
 * three callbacks: one for in-flight work, one for foreground state, and one that starts
 * RelayPresenceService. Every run ends with stopIfIdle, whether it succeeds, fails or is
 * cancelled. getForegroundInfo supplies the notification that WorkManager needs when this job runs
 * in the foreground.
 */
package com.altalin.data.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.altalin.R
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.service.AppForegroundState
import com.altalin.service.RelayPresenceManager
import com.altalin.service.RelayPresenceService
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fallback worker for relay wakes.
 *
 * Makes sure relay presence is running, dispatches the known channel named in the
 * input data and then waits in a bounded drain window. If work is still in flight
 * as the window closes, it escalates to a real `dataSync` FGS; otherwise it ends.
 * On failure a later wake or the periodic drain retries.
 */
@HiltWorker
class RelayWakeWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val relayPresenceManager: RelayPresenceManager,
) : CoroutineWorker(appContext, params) {
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(NOTIFICATION_ID, buildNotification())
    }

    /**
     * The channel is created before the notification is built because, on Android 8 and later, a
     * notification posted to an unregistered channel is not shown.
     */
    private fun buildNotification(): Notification {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                applicationContext.getString(R.string.relay_notification_channel_name),
                NotificationManager.IMPORTANCE_MIN
            )
        // If the NotificationManager lookup returns null, channel creation is skipped and the
        // notification is still built.
        applicationContext
            .getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(
                applicationContext.getString(R.string.relay_notification_title)
            )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            relayPresenceManager.ensureRunning()
            // Dispatch needs both keys; if either is missing, the worker still ensures presence
            // and runs the drain window.
            val channelId = inputData.getString(KEY_CHANNEL_ID)
            val fromFingerprint = inputData.getString(KEY_FROM_FINGERPRINT)
            if (channelId != null && fromFingerprint != null) {
                relayPresenceManager.dispatchKnownChannel(channelId, fromFingerprint)
            }
            // The third lambda is the escalation action: it hands ongoing work to the foreground
            // service instead of ending the worker with work in flight.
            drainWindow.await(
                relayPresenceManager::hasInFlightWork,
                { AppForegroundState.isForeground() },
                {
                    DiagnosticsLog.i(
                        TAG,
                        "Work still in flight as the drain window closes; escalating to a real dataSync FGS"
                    )
                    RelayPresenceService.startForHandoff(applicationContext)
                }
            )
            Result.success()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            DiagnosticsLog.w(
                TAG,
                "Relay wake fallback failed; a later wake or the periodic drain retries",
                cause
            )
            // The worker returns failure rather than retry, so WorkManager does not reschedule
            // this request.
            Result.failure()
        } finally {
            // This runs on every exit path, so presence started by ensureRunning gets a stop check
            // even after an error.
            relayPresenceManager.stopIfIdle()
        }
    }

    companion object {
        const val WORK_NAME = "altalin_relay_wake_worker"
        /**
         * Callers must use these key strings when building the worker's input Data, or the
         * dispatch is skipped.
         */
        const val KEY_CHANNEL_ID = "channelId"
        const val KEY_FROM_FINGERPRINT = "fromFingerprint"
        private const val TAG = "AltaLinSync"
        private const val CHANNEL_ID = "altalin_relay_presence"
        private const val NOTIFICATION_ID = 46
        private const val DRAIN_WINDOW_MS = 90_000L
        private const val ESCALATION_WINDOW_MS = 15_000L
        private const val ESCALATION_POLL_INTERVAL_MS = 5_000L
        /**
         * A single window object built from these three timings is shared by every run in the
         * process.
         */
        private val drainWindow = RelayWakeDrainWindow(
            DRAIN_WINDOW_MS,
            ESCALATION_WINDOW_MS,
            ESCALATION_POLL_INTERVAL_MS
        )
    }
}
