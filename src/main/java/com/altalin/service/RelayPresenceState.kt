/*
 * Keeps a process-wide running flag for relay presence as a StateFlow that onStarted and onStopped
 * set, and asks a coalescer built with a 5-second window whether a new start should be tried.
 */
package com.altalin.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RelayPresenceState {
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val coalescer = RelayPresenceStartCoalescer(START_COALESCE_MS)

    /** Returns true when the caller should attempt to start the relay presence. */
    internal fun shouldAttemptStart(): Boolean {
        // The current running value goes to the coalescer, which makes the final decision.
        return coalescer.shouldAttemptStart(isRunning = _running.value)
    }

    internal fun onStarted() {
        _running.value = true
    }

    internal fun onStopped() {
        _running.value = false
    }

    private const val START_COALESCE_MS = 5_000L
}
