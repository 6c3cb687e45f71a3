/*
 * Keeps relay presence alive inside a foreground service and decides when that service should end.
 * The companion's start helpers call startForegroundService, then onStartCommand promotes the
 * service to foreground, records the budget start once, resets the idle timer and asks the manager
 * to run presence. Three coroutines launched in onCreate share the scope and the idle timer: one
 * feeds activity into it, one polls it, and one waits for teardown. The idle poll, the teardown
 * watcher or onTimeout can each end the service, after which onDestroy records the stop, lets the
 * manager stop if idle and cancels the scope. If either start step is rejected, the work is handed
 * to RelayWakeScheduler instead.
 */
package com.altalin.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.data.relay.RelayClient
import com.altalin.data.relay.RelayReceiveCoordinator
import com.altalin.data.sync.RelayWakeScheduler
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.diagnostics.FgsBudgetTracker
import com.altalin.diagnostics.FgsRejectionReporter
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps relay presence running. Stops once there has
 * been no open-channel activity for [PRESENCE_IDLE_MS], or as soon as the
 * presence connection is torn down.
 */
@AndroidEntryPoint
class RelayPresenceService : Hilt_RelayPresenceService() {
    @Inject lateinit var relayPresenceManager: RelayPresenceManager
    @Inject lateinit var relayClient: RelayClient
    @Inject lateinit var receiveCoordinator: RelayReceiveCoordinator
    @Inject lateinit var fgsBudgetTracker: FgsBudgetTracker

    /**
     * SupervisorJob keeps one failing loop from cancelling the other two; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by onStartCommand and trackActivity, which mark it active, and runIdleCheckLoop,
     * which reads it.
     */
    private val idleTimeout = RelayPresenceIdleTimeout(PRESENCE_IDLE_MS)
    /**
     * Guards against counting a second budget start when onStartCommand runs again on a live
     * instance, and pairs the one recordStart with a single recordStop in onDestroy.
     */
    private var fgsBudgetTracked = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Each loop below is a coroutine that suspends for most of its life.
        scope.launch { trackActivity() }
        scope.launch { runIdleCheckLoop() }
        // Stop the FGS as soon as the manager tears the presence connection
        // down, rather than waiting for the idle timer.
        scope.launch { stopWhenPresenceIsTornDown() }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        try {
            // This must happen on every start command, because a service started with
            // startForegroundService that never calls startForeground is stopped by the system
            // with an error.
            startForeground(NOTIFICATION_ID, buildNotification())
        } catch (e: IllegalStateException) {
            onStartRejected(e, startId)
            // A rejected start is not recreated by the system, because expedited work already
            // covers it.
            return Service.START_NOT_STICKY
        } catch (e: SecurityException) {
            onStartRejected(e, startId)
            return Service.START_NOT_STICKY
        }
        if (!fgsBudgetTracked) {
            fgsBudgetTracked = true
            fgsBudgetTracker.recordStart(SERVICE_NAME)
        }
        // Each new start command gives the idle window a fresh full length.
        idleTimeout.markActive()
        relayPresenceManager.ensureRunning()
        return Service.START_NOT_STICKY
    }

    /**
     * When the system rejects the foreground start, fall back to expedited
     * work so we still make forward progress instead of crashing the process.
     */
    private fun onStartRejected(
        e: Exception,
        startId: Int,
    ) {
        FgsRejectionReporter.report(TAG, "startForeground rejected (${e::class.simpleName}), falling back to expedited work: ${e.message}", e)
        fgsBudgetTracker.recordRejection(SERVICE_NAME)
        RelayWakeScheduler.enqueue(applicationContext)
        stopSelf(startId)
    }

    /**
     * Marks the idle timer active on every open-channel signal.
     */
    private suspend fun trackActivity() {
        relayClient.openChannelSignals.collect {
            idleTimeout.markActive()
        }
    }

    /**
     * Re-evaluates the idle timeout every [IDLE_CHECK_INTERVAL_MS] and stops
     * the service once it says so.
     */
    private suspend fun runIdleCheckLoop() {
        while (true) {
            delay(IDLE_CHECK_INTERVAL_MS)
            // The check runs only every 15 s, so the service can outlive the 5-minute window by up
            // to one interval. The foreground state and in-flight work are passed in so the
            // timeout can decide to keep running.
            if (idleTimeout.shouldStop(AppForegroundState.isForeground(), relayPresenceManager.hasInFlightWork())) {
                // stopSelf() without an id stops the service even if newer start commands are
                // pending; returning ends the loop.
                stopSelf()
                return
            }
        }
    }

    /**
     * Suspends until the manager tears the presence connection down, then
     * stops the service.
     */
    private suspend fun stopWhenPresenceIsTornDown() {
        PresenceTeardownWatcher(relayPresenceManager.running).awaitTeardown()
        DiagnosticsLog.i(TAG, "relay presence connection was torn down, stopping the FGS wrapping it")
        stopSelf()
    }

    override fun onTimeout(
        startId: Int,
        fgsType: Int,
    ) {
        DiagnosticsLog.i(TAG, "dataSync FGS execution limit reached, stopping")
        // The system calls this when the foreground time limit for the service's type is used up,
        // and the service has to stop promptly.
        fgsBudgetTracker.recordTimeout(SERVICE_NAME)
        stopSelf(startId)
    }

    override fun onDestroy() {
        if (fgsBudgetTracked) {
            fgsBudgetTracked = false
            // Skipped when the start was rejected before tracking, so a stop is never recorded
            // without a matching start.
            fgsBudgetTracker.recordStop(SERVICE_NAME)
        }
        // Only an idle manager is stopped, so in-flight presence work can outlive the service.
        relayPresenceManager.stopIfIdle()
        // Cancelling the scope ends all three loops, including the collector in trackActivity,
        // which would otherwise never return.
        scope.cancel()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.relay_notification_channel_name),
                NotificationManager.IMPORTANCE_MIN,
            )
        // Recreating an existing channel is harmless, so this is safe to run on every onCreate;
        // IMPORTANCE_MIN keeps the ongoing notification silent.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.relay_notification_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java).apply {
                        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a
                        // new one.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            ).build()

    companion object {
        const val SERVICE_NAME = "RelayPresenceService"
        private const val CHANNEL_ID = "altalin_relay_presence"
        private const val NOTIFICATION_ID = 43
        // 5 × 60 × 1000 = 300,000 ms.
        private const val PRESENCE_IDLE_MS = 5L * 60L * 1000L
        private const val IDLE_CHECK_INTERVAL_MS = 15_000L
        private const val TAG = "AltaLinSync"

        fun start(context: Context) {
            // Returns without starting when RelayPresenceState says not to attempt a start now.
            if (!RelayPresenceState.shouldAttemptStart()) return
            try {
                context.startForegroundService(
                    Intent(context, RelayPresenceService::class.java),
                )
            } catch (e: IllegalStateException) {
                onStartServiceRejected(context, e)
            } catch (e: SecurityException) {
                onStartServiceRejected(context, e)
            }
        }

        private fun onStartServiceRejected(
            context: Context,
            e: Exception,
        ) {
            FgsRejectionReporter.report(
                TAG,
                "startForegroundService rejected (${e::class.simpleName}), falling back to expedited work: ${e.message}",
                e,
            )
            // The companion has no injected fields, so the tracker is looked up from the context.
            FgsBudgetTracker.from(context).recordRejection(SERVICE_NAME)
            RelayWakeScheduler.enqueue(context.applicationContext)
        }

        /** Starts the service without going through the start gate. */
        fun startForHandoff(context: Context) {
            try {
                // Skips the start gate that start() uses.
                context.startForegroundService(Intent(context, RelayPresenceService::class.java))
            } catch (e: IllegalStateException) {
                onStartServiceRejected(context, e)
            } catch (e: SecurityException) {
                onStartServiceRejected(context, e)
            }
        }
    }
}
