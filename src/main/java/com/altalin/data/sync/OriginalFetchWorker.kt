/*
 * Builds a fresh OriginalRequestDrainer on each run from the injected DAO, fetcher and clock,
 * drains one batch, and maps the outcome to a WorkManager Result. OriginalFetchScheduler enqueues
 * this worker under its expedited and periodic unique names, and the expedited request retries
 * with exponential backoff from 10 seconds.
 */
package com.altalin.data.sync

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.altalin.data.local.dao.OriginalRequestDao
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.transfer.OriginalFetcher
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the [OriginalRequestDrainer] on the IO dispatcher.
 *
 * Cancellation propagates via [CancellationException] re-throw;
 * everything else is logged and the worker asks WorkManager to retry.
 */
@HiltWorker
class OriginalFetchWorker
    @AssistedInject
    constructor(
        @Assisted appContext: Context,
        @Assisted params: WorkerParameters,
        private val originalRequestDao: OriginalRequestDao,
        private val originalFetcher: OriginalFetcher,
        private val clock: Clock,
    ) : CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            return withContext(Dispatchers.IO) {
                try {
                    // The clock is read once per run, so every request in this drain is judged
                    // against the same instant.
                    OriginalRequestDrainer(
                        originalRequestDao,
                        originalFetcher,
                        Instant.now(clock),
                        OriginalRequestDrainer.MAX_ATTEMPTS,
                    ).drain(OriginalRequestDrainer.BATCH)
                    Result.success()
                } catch (e: CancellationException) {
                    // This branch must come before the Throwable catch; otherwise a coroutine
                    // cancellation would be logged and turned into a retry instead of stopping the
                    // work.
                    throw e
                } catch (t: Throwable) {
                    DiagnosticsLog.w(
                        WORK_NAME,
                        "Original-fetch drain failed; will retry",
                        t,
                    )
                    // Because the catch is on Throwable, Errors also end in a retry rather than a
                    // failure.
                    Result.retry()
                }
            }
        }

        companion object {
            /** Worker name, also used as the diagnostics log tag. */
            const val WORK_NAME: String = "altalin_original_fetch_worker"
        }
    }
