/*
 * Gathers runtime status for a debug screen: whether the relay is online, the receiver's listening
 * port, a foreground-service budget snapshot and a live list of background worker states. Worker
 * states come from one WorkManager flow per entry in TRACKED_WORK. Each flow's work infos are
 * reduced to a single status by toStatus, and the flows are merged into one list. runWorkerNow
 * goes the other way, mapping a unique work name to the scheduler or service call that starts that
 * work at once.
 */
package com.altalin.data.debug

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.altalin.data.media.MediaScanScheduler
import com.altalin.data.relay.RelayClient
import com.altalin.data.sync.OriginalFetchScheduler
import com.altalin.data.sync.SyncScheduler
import com.altalin.diagnostics.FgsBudgetTracker
import com.altalin.domain.debug.DebugRuntimeStatus
import com.altalin.domain.debug.DebugWorkerStatus
import com.altalin.domain.debug.FgsBudgetUi
import com.altalin.service.MediaReceiverService
import com.altalin.service.MediaReceiverState
import com.altalin.ui.tour.AppTourStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Production liveness/budget/worker state exposed to the debug screen.
 */
class AndroidDebugRuntimeStatus @Inject constructor(
    @ApplicationContext private val context: Context,
    private val relayClient: RelayClient,
    private val fgsBudgetTracker: FgsBudgetTracker,
) : DebugRuntimeStatus {
    override fun observeRelayOnline(): Flow<Boolean> = relayClient.online

    override fun observeReceiverPort(): Flow<Int?> = MediaReceiverState.listeningPort

    /**
     * A one-time read of the tracker at call time, not a flow, so callers must call again to see
     * new values; the relay flag is looked up by the literal key "RelayPresenceService".
     */
    override fun fgsBudgetSnapshot(): FgsBudgetUi = FgsBudgetUi(
        estimatedUsageMs = fgsBudgetTracker.estimatedUsageMs(),
        rejectionCount = fgsBudgetTracker.rejectionCount(),
        timeoutCount = fgsBudgetTracker.timeoutCount(),
        relayFgsActive = fgsBudgetTracker.isActive("RelayPresenceService"),
    )

    override fun observeWorkers(): Flow<List<DebugWorkerStatus>> {
        val workManager = WorkManager.getInstance(context)
        val streams = TRACKED_WORK.map { (label, uniqueName) ->
            workManager.getWorkInfosForUniqueWorkFlow(uniqueName).map { infos ->
                toStatus(label, uniqueName, infos)
            }
        }
        // combine emits nothing until every stream has emitted once, then emits a fresh list in
        // TRACKED_WORK order whenever any single worker's infos change.
        return combine(streams) { it.toList() }
    }

    override fun runWorkerNow(uniqueWorkName: String) {
        // Both sync names start the same immediate sync, and a name not listed here is silently
        // ignored.
        when (uniqueWorkName) {
            "altalin_periodic_sync", "altalin_manual_sync" -> SyncScheduler.enqueueImmediateSync(context)
            "altalin_periodic_original_fetch" -> OriginalFetchScheduler.enqueueExpedited(context)
            "altalin_periodic_media_scan" -> MediaScanScheduler.enqueueImmediateScan(context)
            "altalin_periodic_receiver_start" -> MediaReceiverService.start(context)
        }
    }

    override fun resetAppTour() = AppTourStore(context).reset()

    // Picks the work info whose state ranks highest in STATE_PRIORITY.
    internal fun toStatus(label: String, name: String, infos: List<WorkInfo>): DebugWorkerStatus {
        // Lower index wins, so for infos in SUCCEEDED (index 5) and ENQUEUED (index 1) the
        // ENQUEUED one is shown; an empty list gives null, reported as "NONE" with no attempt
        // count.
        val chosen = infos.minByOrNull { STATE_PRIORITY.indexOf(it.state) }
        return DebugWorkerStatus(
            label = label,
            uniqueWorkName = name,
            state = chosen?.state?.name ?: "NONE",
            runAttemptCount = chosen?.runAttemptCount,
        )
    }

    private companion object {
        private val STATE_PRIORITY = listOf(
            WorkInfo.State.RUNNING,
            WorkInfo.State.ENQUEUED,
            WorkInfo.State.BLOCKED,
            WorkInfo.State.FAILED,
            WorkInfo.State.CANCELLED,
            WorkInfo.State.SUCCEEDED,
        )
        /**
         * Pairs of display label and unique work name; the list order sets the on-screen order,
         * and the names must match the cases in runWorkerNow for the run action to do anything.
         */
        private val TRACKED_WORK = listOf(
            "Periodic sync" to "altalin_periodic_sync",
            "Manual sync" to "altalin_manual_sync",
            "Receiver start" to "altalin_periodic_receiver_start",
            "Original fetch" to "altalin_periodic_original_fetch",
            "Media scan" to "altalin_periodic_media_scan",
        )
    }
}
