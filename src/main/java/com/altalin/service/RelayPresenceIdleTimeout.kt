/*
 * Tracks the last activity time and reports, via shouldStop, whether a background presence with no
 * work in flight has been idle for idleTimeoutMs.
 */
package com.altalin.service

class RelayPresenceIdleTimeout(
    private val idleTimeoutMs: Long,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    @Volatile
    private var lastActiveMs: Long = nowMs()

    fun markActive() {
        lastActiveMs = nowMs()
    }

    fun shouldStop(isForeground: Boolean, hasWorkInFlight: Boolean = false): Boolean {
        if (isForeground) return false
        if (hasWorkInFlight) return false
        // With a 1000 ms timeout and last activity at 5000, a check at 6000 returns true.
        return nowMs() - lastActiveMs >= idleTimeoutMs
    }
}
