package com.altalin.service

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Delays the stop signal after the app goes to the background by a bounded window.
 *
 * If the app returns to the foreground within that window, the pending signal is dropped, so brief
 * backgrounding does not trigger a stop.
 */
class BackgroundStopDebouncer(
    private val debounceWindowMs: Long,
    private val scope: CoroutineScope,
    private val onStillBackgrounded: () -> Unit,
) {
    private val generation = AtomicLong(0)

    /** The app paused. Schedule the stop signal for after the window, unless foreground returns first. */
    fun onBackgrounded() {
        // Each call takes a fresh generation, so only the latest scheduled job can fire.
        val scheduled = generation.incrementAndGet()
        scope.launch {
            delay(debounceWindowMs)
            // Any later background or foreground call bumps the generation and silences this job.
            if (generation.get() == scheduled) {
                onStillBackgrounded()
            }
        }
    }

    /** The app returned to the foreground. Cancel any pending stop signal. */
    fun onForegrounded() {
        // Pending jobs still finish their delay but then find a newer generation and do nothing.
        generation.incrementAndGet()
    }
}
