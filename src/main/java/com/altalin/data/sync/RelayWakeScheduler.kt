/*
 * Queues one relay-wake job that needs any network connection. It passes an optional channel id
 * and sender fingerprint to RelayWakeWorker as input data.
 */
package com.altalin.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

/** Wake delivery: expedited one-time worker, run as regular work when out of expedited quota. */
object RelayWakeScheduler {

    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun enqueue(
        context: Context,
        channelId: String? = null,
        fromFingerprint: String? = null
    ) {
        // Null arguments are left out of the Data instead of being stored, so the worker finds
        // those keys missing. With both arguments null, the input is empty.
        val inputData = Data.Builder().apply {
            channelId?.let { putString("channelId", it) }
            fromFingerprint?.let { putString("fromFingerprint", it) }
        }.build()

        val request = OneTimeWorkRequestBuilder<RelayWakeWorker>()
            .setConstraints(constraints)
            .setInputData(inputData)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // KEEP under this fixed name means a wake that arrives while an earlier one is still
        // pending or running is dropped, along with its channelId and fromFingerprint.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "altalin_relay_wake_worker",
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
