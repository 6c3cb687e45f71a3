/*
 * Sleeps until the last escalationWindowMs of the window, then polls. On the first poll that finds
 * work in flight while the app is not in the foreground, it calls onEscalate once and returns.
 * Otherwise it returns after the whole window with no callback.
 */
package com.altalin.data.sync

import kotlinx.coroutines.delay

/**
 * Bounded foreground wait for relay-wake work before background handoff.
 */
class RelayWakeDrainWindow(
    private val windowMs: Long,
    private val escalationWindowMs: Long,
    private val pollIntervalMs: Long
) {
    init {
        require(escalationWindowMs in 0L..windowMs) {
            "escalationWindowMs ($escalationWindowMs) must be within [0, windowMs=$windowMs]"
        }
        require(pollIntervalMs > 0L) { "pollIntervalMs must be positive" }
    }

    suspend fun await(
        hasInFlightWork: () -> Boolean,
        isForeground: () -> Boolean,
        onEscalate: () -> Unit
    ) {
        delay(windowMs - escalationWindowMs)
        var remaining = escalationWindowMs
        while (remaining > 0L) {
            if (hasInFlightWork() && !isForeground()) {
                onEscalate()
                return
            }
            // Example with window 10000, escalation 3000 and poll 1000: it sleeps 7000, then
            // checks at 7000, 8000 and 9000. Each sleep is clipped to what remains, so the sleeps
            // add up to windowMs.
            val sleepMs = minOf(pollIntervalMs, remaining)
            delay(sleepMs)
            remaining -= sleepMs
        }
    }
}
