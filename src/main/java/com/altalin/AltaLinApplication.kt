package com.altalin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import com.altalin.crypto.Fingerprint
import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.relay.FcmTokenSynchronizer
import com.altalin.data.repository.EntitlementRepositoryImpl
import com.altalin.diagnostics.CrashContextReporter
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.repository.FeatureFlags
import com.altalin.domain.sync.SyncTrigger
import com.altalin.notification.SyncNotificationManager
import com.altalin.service.AppForegroundState
import com.altalin.service.BackgroundStopDebouncer
import com.altalin.service.MediaReceiverService
import com.altalin.service.RelayPresenceManager
import com.altalin.service.RelayPresenceService
import com.altalin.service.WifiConnectivityMonitor
import com.altalin.service.WifiConnectivityState
import dagger.hilt.android.HiltAndroidApp
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application entrypoint.
 *
 * Hilt scans this class to generate the application-level DI component, and WorkManager
 * uses the {@link Configuration.Provider} override to instantiate {@code @HiltWorker}
 * classes.
 */
@HiltAndroidApp
class AltaLinApplication : Hilt_AltaLinApplication(), Configuration.Provider, ImageLoaderFactory {

    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var syncNotificationManager: SyncNotificationManager
    @Inject lateinit var syncTrigger: SyncTrigger
    @Inject lateinit var relayPresenceManager: RelayPresenceManager
    @Inject lateinit var wifiConnectivityMonitor: WifiConnectivityMonitor
    @Inject lateinit var entitlementRepository: EntitlementRepositoryImpl
    /** Runtime feature-flag config; refreshed on launch. */
    @Inject lateinit var featureFlags: FeatureFlags
    @Inject lateinit var crashContextReporter: CrashContextReporter
    @Inject lateinit var fcmTokenSynchronizer: FcmTokenSynchronizer
    @Inject lateinit var peerDao: PeerDao
    /**
     * Own identity — its fingerprint is used to scrub a `peers` row for OURSELF
     * (see [onCreate]).
     */
    @Inject lateinit var identity: IdentityKeyManager

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this).components {
            // Decode a single frame for video thumbnails.
            add(VideoFrameDecoder.Factory())
        }.build()

    override fun attachBaseContext(base: Context) {
        // This runs before onCreate, so the injected fields are not yet set and diagnostics gets
        // only the application itself.
        super.attachBaseContext(base)
        // Install diagnostics logging before anything else runs, so an early crash is
        // still covered.
        DiagnosticsLog.install(this)
    }

    override fun onCreate() {
        // Hilt injects the @Inject fields in this call, so every field use below must come after
        // it.
        super.onCreate()
        // Start the foreground receiver the moment the app is first foregrounded.
        registerActivityLifecycleCallbacks(ForegroundReceiverStarter())
        wifiConnectivityMonitor.start()
        // Start the entitlement repository and refresh it at startup, off the main thread.
        entitlementRepository.start()
        // Each launch gets its own never-cancelled scope, so a failure in one does not cancel the
        // others. onCreate returns without waiting for any of them.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { entitlementRepository.refresh() }
        // Refresh runtime feature flags at startup, off the main thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { featureFlags.refresh() }
        // Start crash-context reporting on a background scope.
        crashContextReporter.start(CoroutineScope(SupervisorJob() + Dispatchers.IO))
        // Sync the FCM token at startup, off the main thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { fcmTokenSynchronizer.sync() }
        // Remove any `peers` row carrying our own fingerprint.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // This runs asynchronously, so a read of `peers` shortly after startup may still see
            // the row for our own fingerprint.
            peerDao.deleteGhostSelfPeer(
                Fingerprint.of(identity.publicKey()),
            )
        }
    }

    /**
     * Starts [MediaReceiverService] and the relay presence once the first activity comes
     * to the foreground. The media receiver is not stopped on background.
     */
    private inner class ForegroundReceiverStarter : ActivityLifecycleCallbacks {
        private val startedCount = AtomicInteger(0)
        /**
         * Debounces the background stop so that inter-Activity transitions (where the
         * previous Activity stops just after the new one starts) don't tear down a relay
         * session the user merely navigated through: a stop scheduled on
         * `onActivityStopped` is cancelled by the next `onActivityStarted`.
         */
        private val backgroundStopDebouncer = BackgroundStopDebouncer(
            BACKGROUND_STOP_DEBOUNCE_MS,
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
        ) { relayPresenceManager.stopIfIdle() }

        override fun onActivityStarted(activity: Activity) {
            // Only the 0→1 transition counts as coming to the foreground; activities that start
            // while another is already started just raise the count and skip everything below.
            if (startedCount.getAndIncrement() != 0) return
            // A quick re-foreground cancels any pending background stop — the user
            // didn't actually leave.
            backgroundStopDebouncer.onForegrounded()
            AppForegroundState.setForeground(value = true)
            // The media receiver is started only if Wi-Fi is available at this moment. Without
            // Wi-Fi it is not started on this foreground transition.
            if (WifiConnectivityState.isAvailable) {
                MediaReceiverService.start(this@AltaLinApplication)
            }
            // Relay presence follows foreground presence.
            relayPresenceManager.ensureRunning()
            // Clear the sync notification when the user opens the app.
            syncNotificationManager.clearForForeground()
            // Request a sync when the app is foregrounded.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // A sync is requested on every transition to the foreground, not only on first
                // launch.
                syncTrigger.requestSync()
            }
        }

        /**
         * When the last activity stops, hands the relay session off to
         * [RelayPresenceService] if work is still in flight; otherwise schedules a
         * debounced relay stop. The media-receive service is left running.
         */
        override fun onActivityStopped(activity: Activity) {
            // Only the drop to 0 counts as backgrounding. Moving from A to B gives A started (1),
            // B started (2), A stopped (1), so no background work runs.
            if (startedCount.decrementAndGet() != 0) return
            AppForegroundState.setForeground(value = false)
            // If a send or receive is still in flight, hand off to the foreground service
            // instead of scheduling the debounced stop.
            val inFlight = relayPresenceManager.hasInFlightWork()
            // In-flight work is checked once, at the moment the last activity stops. Work that
            // starts after this still falls under the debounced stop.
            if (inFlight) {
                RelayPresenceService.startForHandoff(this@AltaLinApplication)
            } else {
                backgroundStopDebouncer.onBackgrounded()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private companion object {
        /**
         * Two seconds: a relay stop scheduled when the last activity stops runs only if no
         * activity starts again within this window.
         */
        const val BACKGROUND_STOP_DEBOUNCE_MS = 2_000L
    }
}
