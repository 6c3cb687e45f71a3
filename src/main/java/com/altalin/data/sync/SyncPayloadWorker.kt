package com.altalin.data.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.altalin.R
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.relation.PendingSyncTransfer
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.pairing.GossipFanout
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@HiltWorker
class SyncPayloadWorker
    @AssistedInject
    constructor(
        @Assisted appContext: Context,
        @Assisted params: WorkerParameters,
        private val mediaTransferDao: MediaTransferDao,
        private val statusRecomputer: SyncStatusRecomputer,
        private val transferProcessor: SyncTransferProcessor,
        private val executionLock: SyncExecutionLock,
        private val albumRefreshRequester: AlbumRefreshRequester,
        private val gossipFanout: GossipFanout,
    ) : CoroutineWorker(appContext, params) {
        /**
         * Foreground notification info used when WorkManager runs this worker in the foreground.
         */
        override suspend fun getForegroundInfo(): ForegroundInfo =
            ForegroundInfo(NOTIFICATION_ID, buildNotification())

        private fun buildNotification(): Notification {
            val context = applicationContext
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.sync_progress_notification_channel_name),
                    NotificationManager.IMPORTANCE_MIN,
                )
            // Creating a channel whose id already exists does not add a second channel, so this is
            // safe to repeat on every call.
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)

            // The launcher icon serves as the notification's small icon.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.sync_progress_notification_title))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build()
        }

        override suspend fun doWork(): Result =
            withContext(Dispatchers.IO) {
                try {
                    // Fire-and-forget: start the gossip round in the background so it
                    // doesn't delay this run's transfers.
                    gossipFanout.fanOutAsync(null)

                    // Serialize batch claiming across overlapping runs so two runs never
                    // claim the same transfers.
                    val lockRequestedAt = System.currentTimeMillis()
                    // Claiming and marking must both happen under the lock. Otherwise two
                    // overlapping runs could read the same pending rows before either marks them
                    // `IN_PROGRESS`. Processing runs outside the lock, so runs only wait on each
                    // other's claim step.
                    val batch =
                        executionLock.mutex.withLock {
                            // This measures only the wait for another run's claim step, since
                            // processing never holds the lock.
                            val waitedMs = System.currentTimeMillis() - lockRequestedAt
                            if (waitedMs > LOCK_WAIT_LOG_THRESHOLD_MS) {
                                DiagnosticsLog.w(
                                    TAG,
                                    "Acquired sync execution lock after waiting ${waitedMs}ms — " +
                                        "another run was still in flight",
                                )
                            }
                            claimPendingBatch()
                        }

                    val result =
                        if (batch.isEmpty()) {
                            DiagnosticsLog.i(TAG, "No pending transfers this run")
                            Result.success()
                        } else {
                            try {
                                // Progress counts items, not bytes, and is reported after each
                                // peer batch finishes.
                                val total = batch.size
                                // Peer batches run in parallel on `Dispatchers.IO`, so the running
                                // count needs an atomic add. A plain `Int` could lose updates.
                                val completed = java.util.concurrent.atomic.AtomicInteger(0)
                                // Per-peer batches run concurrently inside one scope, so
                                // cancellation stops them together.
                                val anyFailed =
                                    coroutineScope {
                                        // Each peer's batch is independent, so run them
                                        // concurrently rather than serially -- one slow/offline peer
                                        // shouldn't hold up progress to the others.
                                        batch.groupBy { it.peerId }
                                            .values
                                            .map { peerBatch ->
                                                async {
                                                    // If one peer's `async` throws, `coroutineScope`
                                                    // cancels its siblings. This check keeps a batch
                                                    // that has not started yet from being processed
                                                    // after that. The exception then reaches the outer
                                                    // catch, after the `finally` revert has run.
                                                    coroutineContext.ensureActive()
                                                    val peerHadFailures =
                                                        transferProcessor.processBatch(peerBatch)
                                                    val doneCount = completed.addAndGet(peerBatch.size)
                                                    // Integer division truncates the percent. With total
                                                    // 50 and peer batches of 20 and 30, reports are 40
                                                    // then 100, in whichever order the batches finish. A
                                                    // batch of 7 out of 30 reports 23.
                                                    setProgress(
                                                        workDataOf(
                                                            KEY_PROGRESS_PERCENT to doneCount * 100 / total,
                                                            KEY_TOTAL to total,
                                                        ),
                                                    )
                                                    peerHadFailures
                                                }
                                            }
                                            .awaitAll()
                                            .any { it }
                                    }

                                // Stopped by WorkManager: let it retry later.
                                if (isStopped) {
                                    // A stopped run skips status recomputation. The `finally`
                                    // below still reverts the claimed rows.
                                    Result.retry()
                                } else {
                                    // Several transfers (one per peer) can point at the same media
                                    // item. `distinct()` recomputes each item's status once.
                                    batch
                                        .map { it.mediaItemId }
                                        .distinct()
                                        .forEach { mediaItemId -> statusRecomputer.recompute(mediaItemId) }

                                    // Failed items are retried by the follow-up run scheduled in
                                    // `scheduleFollowUpIfNeeded`.
                                    if (anyFailed) {
                                        DiagnosticsLog.i(TAG, "Run had failures; scheduling a targeted follow-up")
                                    }

                                    Result.success()
                                }
                            } finally {
                                // Always revert this batch's rows still marked `IN_PROGRESS`, even
                                // when cancelled, so they don't wait out `IN_PROGRESS_STALE_MS`.
                                withContext(NonCancellable) {
                                    mediaTransferDao.revertStaleInProgress(batch.map { it.transferId })
                                }
                            }
                        }

                    // Optional pull-refresh of all albums, after the push batch and outside
                    // the lock.
                    if (inputData.getBoolean(KEY_ALSO_PULL, false)) {
                        // This runs even when the push part returned retry. It does not run when
                        // an exception escaped.
                        val summary = albumRefreshRequester.requestAllAlbums()
                        DiagnosticsLog.i(
                            TAG,
                            "Pull-refresh asked ${summary.albumsAsked} album(s), " +
                                "${summary.albumsFailed} failed",
                        )
                    }

                    // This runs after success, retry and empty runs, but never after an unexpected
                    // exception. It also covers `FAILED` rows left by earlier runs, not only this
                    // batch.
                    scheduleFollowUpIfNeeded()
                    result
                } catch (e: CancellationException) {
                    // Cancellation is normal lifecycle signaling, never a failure to record
                    // or retry.
                    throw e
                } catch (t: Throwable) {
                    DiagnosticsLog.e(TAG, "Unexpected failure in sync worker run", t)
                    // Cap retries so a permanent failure doesn't reschedule itself forever.
                    if (shouldRetryAfterUnexpectedFailure(runAttemptCount)) {
                        Result.retry()
                    } else {
                        // Reached when `runAttemptCount` is 5 or more. With counts 0 through 4 a
                        // retry is returned instead.
                        DiagnosticsLog.e(TAG, "Giving up after $runAttemptCount attempts; not retrying an exception that looks permanent")
                        Result.failure()
                    }
                }
            }

        // Call only while holding `executionLock.mutex`. Returns at most `BATCH_SIZE` eligible
        // rows and marks them `IN_PROGRESS`.
        private suspend fun claimPendingBatch(): List<PendingSyncTransfer> {
            val now = Instant.now().toEpochMilli()
            val batch =
                mediaTransferDao.getPendingForSync(
                    limit = BATCH_SIZE,
                    nowMillis = now,
                    maxAttempts = MAX_ATTEMPTS,
                    baseBackoffMillis = BASE_RETRY_BACKOFF_MS,
                    maxBackoffMillis = MAX_RETRY_BACKOFF_MS,
                    inProgressStaleMillis = now - IN_PROGRESS_STALE_MS,
                    unreachableErrorMessage = "Peer not reachable",
                )
            // An empty read returns before `markInProgress`, so no empty update is issued.
            if (batch.isEmpty()) {
                return emptyList()
            }

            val ids = batch.map { it.transferId }
            // A fresh timestamp starts the `IN_PROGRESS_STALE_MS` clock at the moment of the
            // claim, not at the read.
            mediaTransferDao.markInProgress(ids, Instant.now())
            return batch
        }

        /**
         * Looks up the soonest moment any currently-`FAILED` transfer is due for retry
         * and schedules a one-shot follow-up run at/near that moment. No-op when nothing
         * is waiting on a backoff.
         */
        private suspend fun scheduleFollowUpIfNeeded() {
            val earliestRetryAt =
                mediaTransferDao.getEarliestFailedRetryAtMillis(
                    maxAttempts = MAX_ATTEMPTS,
                    baseBackoffMillis = BASE_RETRY_BACKOFF_MS,
                    maxBackoffMillis = MAX_RETRY_BACKOFF_MS,
                ) ?: return
            // A retry time already in the past gives a negative difference. It is clamped to 0, so
            // the follow-up runs at once. For example, an `earliestRetryAt` 1500 ms before now
            // yields a delay of 0.
            val delayMillis = (earliestRetryAt - System.currentTimeMillis()).coerceAtLeast(0L)
            SyncScheduler.enqueueOneShotSync(applicationContext, delayMillis)
        }

        companion object {
            const val WORK_NAME = "altalin_sync_payload_worker"

            /**
             * Input-data key: when set to `true`, the worker also pull-refreshes every
             * album after the normal push batch.
             */
            const val KEY_ALSO_PULL = "also_pull"

            /**
             * This is the upper limit on rows claimed per run, across all peers combined.
             */
            private const val BATCH_SIZE = 50

            private const val MAX_ATTEMPTS = 10

            /** Base delay for exponential retry backoff. */
            private const val BASE_RETRY_BACKOFF_MS = 60_000L

            /** Cap for exponential retry backoff. */
            private const val MAX_RETRY_BACKOFF_MS = 6L * 60 * 60 * 1000

            /** `IN_PROGRESS` rows claimed longer ago than this are treated as abandoned
             * and may be claimed again.
             */
            private const val IN_PROGRESS_STALE_MS = 2 * 60 * 1000L

            /** Progress-data key carrying the percent of items processed so far. */
            const val KEY_PROGRESS_PERCENT = "progress_percent"

            /** Progress-data key carrying the total item count for the run. */
            const val KEY_TOTAL = "total"

            private const val CHANNEL_ID = "altalin_sync_progress"
            private const val NOTIFICATION_ID = 45

            private const val TAG = "AltaLinSync"

            /** Lock waits longer than this are logged; a diagnostics threshold, not a timeout. */
            private const val LOCK_WAIT_LOG_THRESHOLD_MS = 5_000L

            /** Max runs after an unexpected failure before giving up. */
            private const val MAX_UNEXPECTED_FAILURE_ATTEMPTS = 5

            /**
             * `runAttemptCount` is 0-based; retry while it is below
             * [MAX_UNEXPECTED_FAILURE_ATTEMPTS].
             */
            internal fun shouldRetryAfterUnexpectedFailure(runAttemptCount: Int): Boolean = runAttemptCount < MAX_UNEXPECTED_FAILURE_ATTEMPTS
        }
    }
