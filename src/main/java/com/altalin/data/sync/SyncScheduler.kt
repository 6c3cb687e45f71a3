package com.altalin.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.flow.first
import java.util.concurrent.TimeUnit

/**
 * Each entry point uses its own unique work name, so a periodic, a one-shot and a manual sync can
 * be queued at once without replacing one another.
 */
object SyncScheduler {
    const val PERIODIC_WORK_NAME = "altalin_periodic_sync"
    const val MANUAL_SYNC_WORK_NAME = "altalin_manual_sync"
    private const val ONE_SHOT_WORK_NAME = "altalin_one_shot_sync"

    // Periodic sync constraints: unmetered network, device charging and
    // battery not low.
    private val syncConstraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresCharging(true)
            .setRequiresBatteryNotLow(true)
            .build()

    // Used by one-shot and Catch Up Now syncs. Only requires any network
    // connectivity.
    private val immediateSyncConstraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    fun enqueuePeriodicSync(context: Context) {
        // Failed runs retry with exponential backoff starting at 10 s and doubling each attempt:
        // 10 s, 20 s, 40 s.
        val request =
            PeriodicWorkRequestBuilder<SyncPayloadWorker>(
                repeatInterval = 6,
                repeatIntervalTimeUnit = TimeUnit.HOURS,
            )
                .setConstraints(syncConstraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10_000L,
                    TimeUnit.MILLISECONDS,
                )
                .build()

        // KEEP leaves an already scheduled periodic sync and its timing untouched, so calling this
        // repeatedly does not restart the six-hour interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Enqueue a unique one-shot sync chain.
     *
     * Before enqueuing we peek at the chain state. If it looks stuck
     * (`shouldCancelStuckOneShotChain`), we cancel the chain and enqueue a
     * fresh worker with `REPLACE`; otherwise the request is added with
     * `APPEND_OR_REPLACE`.
     */
    suspend fun enqueueOneShotSync(context: Context, initialDelayMillis: Long = 0L) {
        val request =
            OneTimeWorkRequestBuilder<SyncPayloadWorker>()
                .setConstraints(immediateSyncConstraints)
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10_000L,
                    TimeUnit.MILLISECONDS,
                )
                .apply {
                    // Only the undelayed request is expedited.
                    if (initialDelayMillis == 0L) {
                        // WorkManager rejects an expedited request that also has an initial delay
                        // when it is built, so expediting must stay behind this check.
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()

        val workManager = WorkManager.getInstance(context)
        // first() takes a single snapshot of the chain; it is an empty list when no one-shot work
        // exists.
        val chain = workManager.getWorkInfosForUniqueWorkFlow(ONE_SHOT_WORK_NAME).first()
        val states = chain.map { it.state }

        val policy =
            if (shouldCancelStuckOneShotChain(states)) {
                workManager.cancelUniqueWork(ONE_SHOT_WORK_NAME)
                ExistingWorkPolicy.REPLACE
            } else {
                // Appends after the existing chain; if its last work failed or was cancelled, a
                // new chain is started instead of inheriting that outcome.
                ExistingWorkPolicy.APPEND_OR_REPLACE
            }

        workManager.enqueueUniqueWork(
            ONE_SHOT_WORK_NAME,
            policy,
            request,
        )
    }

    /**
     * Enqueue a unique immediate "Catch Up Now" sync.
     *
     * Unlike [enqueueOneShotSync], this variant:
     * - Cancels any pending one-shot chain first.
     * - Sets inputData(also_pull=true) so the worker also pulls after
     *   pushing local changes.
     * - Uses REPLACE on its own unique work name.
     */
    fun enqueueImmediateSync(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // Drop any pending one-shot chain; this request supersedes it.
        workManager.cancelUniqueWork(ONE_SHOT_WORK_NAME)
        val request =
            OneTimeWorkRequestBuilder<SyncPayloadWorker>()
                .setConstraints(immediateSyncConstraints)
                // Expedited, falling back to regular work when out of quota.
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(workDataOf("also_pull" to true))
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10_000L,
                    TimeUnit.MILLISECONDS,
                )
                .build()

        // REPLACE cancels an unfinished manual sync, so repeated requests leave only the newest
        // one queued.
        workManager.enqueueUniqueWork(
            MANUAL_SYNC_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /**
     * Work under any other unique name is not cancelled.
     */
    fun cancelAll(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(ONE_SHOT_WORK_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(MANUAL_SYNC_WORK_NAME)
    }
}
