package com.altalin.service

import java.util.concurrent.atomic.AtomicLong

/**
 * Tiny gate that coalesces repeated [RelayPresenceService.start] calls into
 * at most one start attempt per [coalesceWindowMs].
 *
 * Pure logic with an injectable clock so it's testable without Android.
 */
class RelayPresenceStartCoalescer(
    private val coalesceWindowMs: Long,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Half of Long.MIN_VALUE so the first now - last cannot overflow: with MIN_VALUE itself, now -
    // last would wrap negative and block every start.
    private val lastStartAttemptMs = AtomicLong(Long.MIN_VALUE / 2)

    /**
     * True when the caller should actually attempt `startForegroundService`.
     * The first call after the window has elapsed records the attempt and
     * returns true; calls within the window return false. The
     * compare-and-set guard means two racing callers can't both slip through.
     *
     * If the service is already running we always return false — there's
     * nothing to start.
     */
    fun shouldAttemptStart(isRunning: Boolean): Boolean {
        if (isRunning) return false
        val now = nowMs()
        val last = lastStartAttemptMs.get()
        // If the clock moves backwards the difference goes negative, and starts stay blocked until
        // now passes last + window.
        if (now - last < coalesceWindowMs) return false
        // A racing caller that changed the value first makes this fail, and the loser returns
        // false rather than retrying.
        return lastStartAttemptMs.compareAndSet(last, now)
    }
}
