/*
 * Receives Firebase Cloud Messaging callbacks and routes them into the relay layer. Token
 * rotations go to the token synchronizer on a background coroutine. Only data messages whose type
 * is "wake" go further: if relay presence is already running, the named channel is dispatched
 * directly. Otherwise a relay wake worker is enqueued with whatever channel and fingerprint the
 * message carried, which may be null.
 */
package com.altalin.messaging

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.altalin.data.relay.FcmTokenSynchronizer
import com.altalin.data.sync.RelayWakeScheduler
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.service.RelayPresenceManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AltaLinMessagingService : Hilt_AltaLinMessagingService() {
    @Inject lateinit var relayPresenceManager: RelayPresenceManager
    @Inject lateinit var tokenSynchronizer: FcmTokenSynchronizer
    /**
     * SupervisorJob keeps one failed token sync from cancelling the scope for later rotations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        scope.launch { tokenSynchronizer.onTokenRotated(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val channelId = message.data["channelId"]
        val fromFingerprint = message.data["fromFingerprint"]
        if (message.data["type"] != "wake") {
            DiagnosticsLog.i(TAG, "Ignoring FCM message with type=${message.data["type"]}")
            return
        }
        if (relayPresenceManager.running.value) {
            // Presence is already up — dial the channel directly instead of scheduling a worker.
            DiagnosticsLog.i(TAG, "Wake push received for channel=$channelId, presence already running, dialing directly")
            // With presence running, a push missing either key is dropped here and does not fall
            // back to the worker.
            if (channelId != null && fromFingerprint != null) {
                relayPresenceManager.dispatchKnownChannel(channelId, fromFingerprint)
            }
            return
        }
        DiagnosticsLog.i(TAG, "Wake push received for channel=$channelId, enqueuing relay wake worker")
        RelayWakeScheduler.enqueue(applicationContext, channelId, fromFingerprint)
    }

    private companion object {
        const val TAG = "AltaLinMessagingService"
    }
}
