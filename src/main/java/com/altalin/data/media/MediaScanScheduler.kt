package com.altalin.data.media

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Enqueues [MediaScanWorker] work. Both the unique name AND the ExistingWork policies are
 * identical on every launch: a periodic job already scheduled is KEPT instead of resetting
 * its period window, and the immediate scan is not enqueued again while one is pending.
 */
object MediaScanScheduler {
    const val PERIODIC_WORK_NAME = "altalin_periodic_media_scan"
    private val constraints = Constraints.Builder()
        .setRequiresStorageNotLow(true)
        .build()

    fun enqueuePeriodicScan(context: Context) {
        // This runs every 12 hours. When device storage is low, runs wait until space is
        // available.
        val request = PeriodicWorkRequestBuilder<MediaScanWorker>(12, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun enqueueImmediateScan(context: Context) {
        val request = OneTimeWorkRequestBuilder<MediaScanWorker>()
            .setConstraints(constraints)
            .build()

        // This name differs from PERIODIC_WORK_NAME, so the two jobs never replace each other.
        // KEEP drops this request while an immediate scan is still pending or running.
        WorkManager.getInstance(context).enqueueUniqueWork(
            MediaScanWorker.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
