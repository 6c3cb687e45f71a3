/*
 * Runs MediaRepository.scanAndReconcile as a WorkManager job and returns the inserted, updated and
 * pruned counts as output data. The thrown error picks the outcome: cancellation is rethrown,
 * SecurityException fails the work for good, and anything else asks WorkManager to retry.
 */
package com.altalin.data.media

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.CancellationException

@HiltWorker
class MediaScanWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val mediaRepository: MediaRepository,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val scanResult = mediaRepository.scanAndReconcile()
            Result.success(
                Data.Builder()
                    .putInt(KEY_INSERTED, scanResult.insertedCount)
                    .putInt(KEY_UPDATED, scanResult.updatedCount)
                    .putInt(KEY_PRUNED, scanResult.prunedCount)
                    .build(),
            )
        } catch (cancellationException: CancellationException) {
            // Let WorkManager see cancellation.
            throw cancellationException

        } catch (securityException: SecurityException) {
            // Missing permission: a retry won't help until the user re-grants.
            Result.failure()

        } catch (throwable: Throwable) {
            // Other errors → retry with backoff.
            Result.retry()
        }
    }

    companion object {
        /**
         * Unique name that MediaScanScheduler.enqueueImmediateScan uses with KEEP, so at most one
         * immediate scan is queued at a time.
         */
        const val WORK_NAME = "altalin_media_scan_worker"
        /**
         * Keys for the counts in the success output; observers read them back from the finished
         * work's output data.
         */
        const val KEY_INSERTED = "inserted"
        const val KEY_UPDATED = "updated"
        const val KEY_PRUNED = "pruned"
    }
}
