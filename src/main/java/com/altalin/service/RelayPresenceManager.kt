package com.altalin.service

import androidx.annotation.VisibleForTesting
import com.altalin.data.relay.PeerPresenceResumer
import com.altalin.data.relay.RelayClient
import com.altalin.data.relay.RelayReceiveCoordinator
import com.altalin.diagnostics.DiagnosticsLog
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the relay client, signal collection and presence resumption running,
 * and stops them again through [stopIfIdle] once no receive work is in flight.
 */
@Singleton
class RelayPresenceManager @Inject constructor(
    private val relayClient: RelayClient,
    private val receiveCoordinator: RelayReceiveCoordinator,
    private val presenceResumer: PeerPresenceResumer,
) {
    /**
     * The SupervisorJob keeps one failed launch from cancelling later ensureRunning or dispatch
     * calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var connectionScope: CoroutineScope? = null
    private var started = false

    // Serializes the start/stop transitions between concurrent
    // ensureRunning/stopIfIdle callers.
    private val startMutex = Mutex()

    // The latest run intent. `started` only reflects the last completed operation, so
    // each operation checks this as well to notice an opposite request that is still
    // waiting for or has just passed through `startMutex`.
    @Volatile
    private var desiredRunning = false

    val running: StateFlow<Boolean> = RelayPresenceState.running

    /**
     * Records the intent only and does not launch a start.
     */
    internal fun markRunIntent() { desiredRunning = true }

    /**
     * True while the receive coordinator is still handling delivered messages.
     */
    fun hasInFlightWork(): Boolean = receiveCoordinator.inFlight.value > 0

    fun ensureRunning() {
        markRunIntent()
        // The intent is set before launching, so a stopIfIdle issued before this coroutine runs
        // clears it and the launched start backs out.
        scope.launch { ensureRunningTraced() }
    }

    /**
     * Starts the relay client and a fresh connection scope unless a stop was requested
     * or it is already started. The collaborators are parameters so tests can replace them.
     */
    @VisibleForTesting
    internal suspend fun ensureRunningTraced(
        startClient: () -> Unit = { relayClient.start() },
        collect: (CoroutineScope) -> Unit = { receiveCoordinator.collectSignals(it) },
        resumePresence: (CoroutineScope) -> Unit = { presenceResumer.start(it) },
        stopClient: () -> Unit = { relayClient.stop() },
        logInfo: (String) -> Unit = { DiagnosticsLog.i(TAG, it) },
    ) {
        startMutex.withLock {
            if (!desiredRunning) {
                logInfo("ensureRunning: a stop intent landed first, backing out without starting")
                return@withLock
            }
            if (started) {
                logInfo("ensureRunning: already started, no-op")
                return@withLock
            }
            logInfo("ensureRunning: starting relay client + collectSignals")
            started = true
            startClient()
            RelayPresenceState.onStarted()
            // Fresh scope per connection so this connection's coroutines (collectSignals,
            // PeerPresenceResumer) can be cancelled on stopIfIdle() without cancelling `scope`.
            val childScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
            connectionScope = childScope
            collect(childScope)
            resumePresence(childScope)
        }
        // Re-checked after the lock is released: a stop requested meanwhile is carried out
        // here, outside `startMutex`, since stopIfIdleTraced acquires it itself.
        if (!desiredRunning) {
            // If work is still in flight, this stop is declined and the client stays running until
            // a later stopIfIdle.
            stopIfIdleTraced(stopClient = stopClient, logInfo = logInfo)
        }
    }

    fun stopIfIdle(): Boolean = stopIfIdleTraced()

    /**
     * Returns whether the relay client is stopped afterwards (including the case where it
     * was never started). `false` means it was left running, either because work was still
     * in flight (see [hasInFlightWork]) or because a start was in progress.
     */
    @VisibleForTesting
    internal fun stopIfIdleTraced(
        stopClient: () -> Unit = { relayClient.stop() },
        logInfo: (String) -> Unit = { DiagnosticsLog.i(TAG, it) },
    ): Boolean {
        if (hasInFlightWork()) {
            logInfo("stopIfIdle: declined, work still in flight")
            return false
        }
        // Cleared before tryLock so that a start currently holding the lock sees the stop intent
        // on its post-lock re-check. A call declined for in-flight work returns before this line
        // and leaves any pending run intent intact.
        desiredRunning = false
        // Never suspends, so stopIfIdle can be called from non-coroutine code.
        if (!startMutex.tryLock()) {
            // A start holds the lock; it re-checks desiredRunning afterwards and stops then,
            // so decline here instead of blocking.
            logInfo("stopIfIdle: declined, a start is concurrently in progress")
            return false
        }
        try {
            // A client that was never started counts as stopped.
            if (!started) return true
            logInfo("stopIfIdle: stopping relay client")
            started = false
            connectionScope?.cancel()
            connectionScope = null
            stopClient()
            RelayPresenceState.onStopped()
        } finally {
            startMutex.unlock()
        }
        return true
    }

    /**
     * Hands the given channel to the receive coordinator right away, without waiting
     * for a stop/start cycle.
     */
    fun dispatchKnownChannel(channelId: String, fromFingerprint: String) {
        // Runs on `scope` rather than the connection scope, so a stopIfIdle does not cancel a
        // dispatch already launched.
        scope.launch {
            receiveCoordinator.dispatchChannel(channelId, fromFingerprint)
        }
    }

    private companion object {
        const val TAG = "RelayPresenceManager"
    }
}
