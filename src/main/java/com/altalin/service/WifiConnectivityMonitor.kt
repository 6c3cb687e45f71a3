/*
 * Watches Wi-Fi networks through a ConnectivityManager callback and starts or stops the LAN
 * receiver service to match. ActiveNetworkTracker decides which callbacks count, and only those
 * update WifiConnectivityState and act. Starts happen only while the app is in the foreground and
 * at most once per 60-second debounce window, while stops are never debounced. start() must be
 * called for any callback to arrive.
 */
package com.altalin.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.altalin.diagnostics.DiagnosticsLog
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WifiConnectivityMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val tracker = ActiveNetworkTracker<Network>()
    private val startDebouncer = WifiReceiverStartDebouncer(START_DEBOUNCE_MS)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (tracker.onAvailable(network)) {
                // Availability is set before the foreground check, so it stays true even when the
                // start is skipped.
                WifiConnectivityState.isAvailable = true
                // Don't start the LAN receiver when the app is backgrounded.
                if (!AppForegroundState.isForeground()) {
                    DiagnosticsLog.i(TAG, "Wi-Fi available but app backgrounded, not starting LAN receiver")
                    return
                }
                // With the 60-second window, an attempt 30 s after the last one is skipped, one at
                // 60 s or later passes, and the passing call stores its own time.
                if (startDebouncer.shouldAttemptStart()) {
                    DiagnosticsLog.i(TAG, "Wi-Fi available, starting LAN receiver")
                    MediaReceiverService.start(context)
                } else {
                    DiagnosticsLog.i(TAG, "Wi-Fi available, within debounce window, skipping LAN receiver start")
                }
            }
        }

        override fun onLost(network: Network) {
            if (tracker.onLost(network)) {
                WifiConnectivityState.isAvailable = false
                DiagnosticsLog.i(TAG, "No Wi-Fi network left, stopping LAN receiver")
                MediaReceiverService.stop(context)
            }
        }
    }

    fun start() {
        // Wi-Fi networks match even without internet access, so local-only networks still trigger
        // the receiver.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        context.getSystemService(ConnectivityManager::class.java)!!
            .registerNetworkCallback(request, callback)
    }

    private companion object {
        const val TAG = "AltaLinSync"
        // Minimum time between two LAN receiver start attempts.
        const val START_DEBOUNCE_MS = 60_000L
    }
}
