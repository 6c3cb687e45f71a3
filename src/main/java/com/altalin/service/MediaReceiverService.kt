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
import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.transfer.MediaFramedLink
import com.altalin.data.transfer.MediaReceiveSession
import com.altalin.data.transfer.NsdReceiverAdvertiser
import com.altalin.data.transfer.ReceiverIdleAcceptLoop
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.diagnostics.FgsBudgetTracker
import com.altalin.diagnostics.FgsRejectionReporter
import com.altalin.pairing.KtorFrameChannel

import dagger.hilt.android.AndroidEntryPoint

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.aSocket

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Foreground service that listens for LAN media transfers on an ephemeral TCP port and
 * advertises that port over NSD together with the receiver identity fingerprint.
 */
@AndroidEntryPoint
class MediaReceiverService : Hilt_MediaReceiverService() {

    @Inject
    lateinit var receiveSession: MediaReceiveSession

    @Inject
    lateinit var identity: IdentityKeyManager

    @Inject
    lateinit var advertiser: NsdReceiverAdvertiser

    @Inject
    lateinit var fgsBudgetTracker: FgsBudgetTracker

    private val selector = SelectorManager(Dispatchers.IO)
    /**
     * SupervisorJob keeps one failing connection coroutine from cancelling the scope and every
     * other connection with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val startMutex = Mutex()
    private var serverSocket: ServerSocket? = null
    private var acceptLoop: ReceiverIdleAcceptLoop? = null

    /**
     * True once [FgsBudgetTracker.recordStart] has fired for the current service instance and
     * not yet been paired with a [FgsBudgetTracker.recordStop] from [onDestroy]. The guard keeps
     * the pair balanced when onStartCommand runs more than once.
     */
    private var fgsBudgetTracked = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // startForeground runs before any other work because the system expects it promptly
            // after startForegroundService; it can still refuse the start.
            startForeground(NOTIFICATION_ID, buildNotification())
        } catch (e: IllegalStateException) {
            onStartRejected(e, startId)
            // Not sticky, so the system does not recreate a service whose foreground start was
            // refused.
            return START_NOT_STICKY
        } catch (e: SecurityException) {
            onStartRejected(e, startId)
            return START_NOT_STICKY
        }
        if (!fgsBudgetTracked) {
            fgsBudgetTracked = true
            fgsBudgetTracker.recordStart(SERVICE_NAME)
        }
        scope.launch { startAccepting() }
        // Not sticky: if the process is killed, the receiver stays off until start is called
        // again.
        return START_NOT_STICKY
    }

    /**
     * A foreground service start can be rejected by the system; report it, record the
     * rejection and stop the service.
     */
    private fun onStartRejected(e: Exception, startId: Int) {
        FgsRejectionReporter.report(
            TAG,
            "startForeground rejected (${e::class.simpleName}), stopping: ${e.message}",
            e,
        )
        fgsBudgetTracker.recordRejection(SERVICE_NAME)
        // stopSelf(startId) stops the service only if no newer start request has arrived since.
        stopSelf(startId)
    }

    private suspend fun startAccepting() {
        // The mutex makes sure the server socket is bound only once, even when onStartCommand
        // runs repeatedly and launches startAccepting more than once.
        val socket = startMutex.withLock {
            // A repeated launch finds the socket already bound and returns here, so binding,
            // advertising and the accept loop happen at most once per service instance.
            if (serverSocket != null) return
            aSocket(selector).tcp()
                .bind(InetSocketAddress("0.0.0.0", 0))
                .also { serverSocket = it }
        }

        // Reads the port the OS actually assigned, which is then advertised over NSD and published
        // as the listening state.
        val port = (socket.localAddress as InetSocketAddress).port
        advertiser.start(port, identity.fingerprint())
        // Publish the listening state once the server is bound and advertised.
        MediaReceiverState.onListening(port)

        val loop = ReceiverIdleAcceptLoop(
            idleTimeoutMs = RECEIVER_IDLE_MS,
            scope = scope,
            acceptOne = {
                val accepted = socket.accept()
                DiagnosticsLog.i(TAG, "Accepted LAN connection from ${accepted.remoteAddress}")
                MediaFramedLink(KtorFrameChannel(accepted))
            },
            onConnection = { link ->
                try {
                    val stored = receiveSession.handle(
                        link,
                        selfPublicKey = identity.publicKey(),
                        selfPrivateKey = identity.privateKey(),
                    )

                    // An empty result is only logged and is not treated as a failure.
                    if (stored.isEmpty()) {
                        DiagnosticsLog.i(TAG, "Inbound connection closed with no requests handled")
                    }
                } finally {
                    // Always close the link; a failure while closing is ignored.
                    runCatching { link.close() }
                }
            },
            // Stops the service once the app is no longer in the foreground or Wi-Fi is gone.
            onIdleTimeout = {
                if (AppForegroundState.isForeground() && WifiConnectivityState.isAvailable) {
                    false
                } else {
                    stopSelf()
                    true
                }
            },
        )
        loop.start()
        acceptLoop = loop
    }

    /**
     * Called when the `dataSync` foreground service execution limit is reached.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        DiagnosticsLog.i(TAG, "dataSync FGS execution limit reached, stopping")
        fgsBudgetTracker.recordTimeout(SERVICE_NAME)
        // As with a rejection, only this start request is stopped, and a newer one keeps the
        // service alive.
        stopSelf(startId)
    }

    override fun onDestroy() {
        // Pairs with the recordStart in onStartCommand whenever a start actually happened.
        if (fgsBudgetTracked) {
            fgsBudgetTracked = false
            fgsBudgetTracker.recordStop(SERVICE_NAME)
        }
        MediaReceiverState.onStopped()
        advertiser.stop()
        acceptLoop?.stop()
        // Close failures are ignored so the remaining teardown and super.onDestroy still run.
        runCatching { serverSocket?.close() }
        runCatching { selector.close() }
        // Cancelling the scope last also ends a startAccepting that is still binding or
        // advertising.
        scope.cancel()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // MIN importance: no sound, no visual peek.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.receiver_notification_channel_name),
            NotificationManager.IMPORTANCE_MIN,
        )
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val openMain = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a service context; CLEAR_TOP
            // brings an existing MainActivity forward instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.receiver_notification_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, openMain,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
    }

    companion object {
        /**
         * Service name recorded by [FgsBudgetTracker].
         */
        const val SERVICE_NAME: String = "MediaReceiverService"

        private const val CHANNEL_ID = "altalin_receiver"
        private const val NOTIFICATION_ID = 42
        private const val TAG = "AltaLinSync"

        /**
         * Idle timeout handed to the receiver's accept loop.
         */
        private const val RECEIVER_IDLE_MS = 90_000L

        fun start(context: Context) {
            try {
                // The service must call startForeground soon after this call or the system ends
                // it.
                context.startForegroundService(Intent(context, MediaReceiverService::class.java))
            } catch (e: IllegalStateException) {
                // Background start restrictions surface as IllegalStateException subclasses;
                // report the rejection instead of crashing the caller.
                onStartServiceRejected(context, e)
            } catch (e: SecurityException) {
                onStartServiceRejected(context, e)
            }
        }

        private fun onStartServiceRejected(context: Context, e: Exception) {
            FgsRejectionReporter.report(
                TAG,
                "startForegroundService rejected (${e::class.simpleName}), LAN receiver " +
                    "stays off until the next trigger: ${e.message}",
                e,
            )
            // The companion has no injected tracker, so it obtains one from the context.
            FgsBudgetTracker.from(context).recordRejection(SERVICE_NAME)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MediaReceiverService::class.java))
        }
    }
}
