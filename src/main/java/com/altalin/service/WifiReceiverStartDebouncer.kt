package com.altalin.service

import java.util.concurrent.atomic.AtomicLong

/**
 * Limits how often the LAN receiver is started after Wi-Fi becomes available again.
 */
class WifiReceiverStartDebouncer(
    private val debounceWindowMs: Long,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * MIN_VALUE / 2 lets the first call pass without overflow; with MIN_VALUE, now - last would
     * wrap negative.
     */
    private val lastStartAttemptMs = AtomicLong(Long.MIN_VALUE / 2)

    /**
     * Returns true if the receiver should be started (no recent start attempt within the window).
     * Atomically updates the last-attempt timestamp so concurrent callers cannot both pass.
     */
    fun shouldAttemptStart(): Boolean {
        val nowMs = nowMs()
        val last = lastStartAttemptMs.get()
        // A failed compareAndSet means another caller won, so this one returns false.
        return nowMs - last >= debounceWindowMs &&
            lastStartAttemptMs.compareAndSet(last, nowMs)
    }
}
