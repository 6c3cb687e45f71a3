package com.altalin.data.sync

import com.altalin.data.local.dao.OriginalRequestDao
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.domain.transfer.FetchResult
import com.altalin.domain.transfer.OriginalFetcher
import java.time.Duration
import java.time.Instant

/**
 * Drains the [OriginalRequestState.QUEUED] backlog by fetching batches of
 * originals from owners.
 *
 * Each [drain] call handles up to `batch` items via [OriginalFetcher.fetchBatch].
 *
 * State transitions after each batch:
 * - [FetchResult.Received]   → RECEIVED.
 * - [FetchResult.Requested]  → REQUESTING.
 * - [FetchResult.Unreachable] → back to QUEUED for retry; FAILED once attempts reach `maxAttempts`.
 * - [FetchResult.Failed]     → FAILED immediately.
 * A request with no result from the fetcher is treated as [FetchResult.Failed].
 *
 * Items stuck in REQUESTING longer than `staleAfter` are re-queued
 * or promoted to FAILED at the start of each [drain] call (sweep runs before
 * the batch select). A fetch that sends the request but whose peer never answers
 * would otherwise pin the item in REQUESTING forever, out of reach of the normal
 * QUEUED re-dispatch path.
 */
class OriginalRequestDrainer(
    private val dao: OriginalRequestDao,
    private val fetcher: OriginalFetcher,
    private val now: Instant,
    private val maxAttempts: Int,
    private val staleAfter: Duration = REQUESTING_STALE_AFTER,
) {
    /**
     * now is fixed when the drainer is built, so every row written in one drain shares one
     * timestamp, and the stale cutoff only moves forward when a new instance is created.
     */
    suspend fun drain(batch: Int) {
        // Sweeping first lets items it re-queues be picked by the select below in the same call.
        sweepStaleRequesting(batch)
        val queued = dao.getQueued(OriginalRequestState.QUEUED, batch)
        if (queued.isEmpty()) return

        val results = fetcher.fetchBatch(queued)
        for (req in queued) {
            // Every outcome, including Received, stores the incremented attempt count.
            val next = req.attemptCount + 1
            when (val result = results[req.id]
                ?: FetchResult.Failed("No fetch result for request ${req.id}")) {
                FetchResult.Received ->
                    dao.updateState(req.id, OriginalRequestState.RECEIVED, next, now, null, now)
                FetchResult.Requested ->
                    dao.updateState(req.id, OriginalRequestState.REQUESTING, next, now, null, now)
                FetchResult.Unreachable -> {
                    // With maxAttempts 10, a request at attemptCount 9 fails on its tenth
                    // unreachable fetch instead of re-queuing.
                    if (next >= maxAttempts) {
                        dao.updateState(
                            req.id, OriginalRequestState.FAILED, next, now,
                            "Owner unreachable", now,
                        )
                    } else {
                        dao.updateState(req.id, OriginalRequestState.QUEUED, next, now, null, now)
                    }
                }
                is FetchResult.Failed ->
                    dao.updateState(
                        req.id, OriginalRequestState.FAILED, next, now, result.reason, now,
                    )
            }
        }
    }

    private suspend fun sweepStaleRequesting(batch: Int) {
        // With the default staleAfter, the cutoff is 20 minutes before now.
        val stale = dao.getStaleRequesting(now.minus(staleAfter), batch)
        for (req in stale) {
            val next = req.attemptCount + 1
            // A stale REQUESTING row uses up the same attempt counter as Unreachable, so the two
            // retry paths together are bounded by maxAttempts.
            if (next >= maxAttempts) {
                dao.updateState(
                    req.id, OriginalRequestState.FAILED, next, now,
                    "No response after $next attempt(s); stuck in REQUESTING", now,
                )
            } else {
                dao.updateState(req.id, OriginalRequestState.QUEUED, next, now, null, now)
            }
        }
    }

    companion object {
        const val BATCH = 20
        val REQUESTING_STALE_AFTER: Duration = Duration.ofMinutes(20)
        const val MAX_ATTEMPTS = 10
    }
}
