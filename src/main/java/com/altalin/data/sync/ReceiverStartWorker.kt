/*
 * WorkManager entry point for the periodic receiver job. It starts MediaReceiverService and
 * reports success as soon as the start call returns, without waiting for the service to do any
 * work.
 */
package com.altalin.data.sync

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.altalin.service.MediaReceiverService
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

@HiltWorker
class ReceiverStartWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        MediaReceiverService.start(applicationContext)
        return Result.success()
    }
}
