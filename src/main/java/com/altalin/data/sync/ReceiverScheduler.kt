/*
 * Keeps one named periodic WorkManager job that runs ReceiverStartWorker about every six hours. It
 * runs only on an unmetered network while the device is charging and the battery is not low.
 * enqueuePeriodicStart registers the job, and cancelAll removes it by the same unique name.
 */
package com.altalin.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ReceiverScheduler {
    const val PERIODIC_WORK_NAME = "altalin_periodic_receiver_start"
    private const val RECEIVER_PERIODIC_INTERVAL_HOURS = 6L

    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.UNMETERED)
        .setRequiresCharging(true)
        .setRequiresBatteryNotLow(true)
        .build()

    fun enqueuePeriodicStart(context: Context) {
        val request = PeriodicWorkRequestBuilder<ReceiverStartWorker>(
            RECEIVER_PERIODIC_INTERVAL_HOURS, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already scheduled job under this name as it is, so repeated calls do not
        // reset its timing. A changed interval or constraint takes effect only after cancelAll.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancelAll(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
    }
}
