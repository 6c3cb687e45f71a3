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
import java.util.concurrent.TimeUnit

/**
 * Schedules the [OriginalFetchWorker].
 *
 *  - [enqueueExpedited] — an expedited one-off run on any network
 *    connection, with exponential backoff. Uses
 *    [ExistingWorkPolicy.APPEND_OR_REPLACE] for the unique work name.
 *
 *  - [enqueuePeriodic] — a 6-hour run on an unmetered network while
 *    charging and with battery not low. Uses
 *    [ExistingPeriodicWorkPolicy.KEEP] so an already-scheduled run is
 *    left in place.
 */
object OriginalFetchScheduler {
    /** Unique WorkManager name for periodic runs. */
    const val PERIODIC_WORK_NAME: String = "altalin_periodic_original_fetch"

    /**
     * Distinct from PERIODIC_WORK_NAME, so the one-off chain never replaces or appends to the
     * periodic one.
     */
    private const val EXPEDITED_WORK_NAME: String = "altalin_expedited_original_fetch"

    /**
     * Enqueue the worker for an immediate, expedited run.
     */
    fun enqueueExpedited(context: Context) {
        // If the expedited quota is used up, the request runs as ordinary work instead of being
        // dropped. Retries wait about 10 s, then 20 s, then 40 s, doubling each time.
        val request = OneTimeWorkRequestBuilder<OriginalFetchWorker>()
            .setConstraints(expeditedConstraints)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                10_000L,
                TimeUnit.MILLISECONDS,
            )
            .build()
        // APPEND_OR_REPLACE queues this run after a pending one. If the existing chain has failed
        // or been cancelled, it is replaced, so the new run does not fail with it.
        WorkManager.getInstance(context).enqueueUniqueWork(
            EXPEDITED_WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    /**
     * Enqueue the periodic 6-hour run. KEEP leaves an already-scheduled
     * run in place.
     */
    fun enqueuePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<OriginalFetchWorker>(6, TimeUnit.HOURS)
            .setConstraints(periodicConstraints)
            .build()
        // With KEEP, repeated calls do not restart the existing 6-hour schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    private val expeditedConstraints: Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    private val periodicConstraints: Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresCharging(true)
            .setRequiresBatteryNotLow(true)
            .build()
}
