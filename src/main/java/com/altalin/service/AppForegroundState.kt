package com.altalin.service

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks whether the Pix Tribu process currently has a foreground activity and publishes
 * that state through a thread-safe boolean.
 */
object AppForegroundState {
    /**
     * Starts false, so callers see background until foreground is first reported.
     */
    private val foreground = AtomicBoolean(false)

    fun isForeground(): Boolean = foreground.get()

    fun setForeground(value: Boolean) {
        foreground.set(value)
    }
}
