/*
 * Checks three relay presence timing rules against time the test controls: a lambda clock for the
 * start coalescer and idle timeout, and virtual coroutine time for the stop debouncer, which runs
 * its delayed stop in `backgroundScope`.
 */
package com.altalin.service

import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayPresenceRulesTest {
    @Test
    fun presenceStartsCoalesceWithinTheirWindowAndNeverWhileRunning() {
        var now = 1_000L
        val coalescer = RelayPresenceStartCoalescer(5_000) { now }

        assertTrue(coalescer.shouldAttemptStart(isRunning = false))
        now += 4_999
        assertFalse(coalescer.shouldAttemptStart(isRunning = false))
        // At 1 000 a start is allowed, at 5 999 it is still inside the 5 000 ms window, and at 6
        // 000 the window has passed.
        now += 1
        assertFalse(coalescer.shouldAttemptStart(isRunning = true))
        // The refused call while running leaves the window open, so this one succeeds.
        assertTrue(coalescer.shouldAttemptStart(isRunning = false))
    }

    @Test
    fun aBackgroundStopFiresOnceAfterItsWindowUnlessTheAppComesBack() = runTest {
        var stops = 0
        val debouncer = BackgroundStopDebouncer(2_000, backgroundScope) { stops++ }

        debouncer.onBackgrounded()
        advanceTimeBy(1_000)
        debouncer.onForegrounded()
        advanceTimeBy(5_000)
        assertEquals(0, stops)

        debouncer.onBackgrounded()
        advanceTimeBy(1_000)
        // A second backgrounding without a foreground in between still yields a single stop, not
        // two.
        debouncer.onBackgrounded()
        advanceTimeBy(2_001)
        assertEquals(1, stops)
    }

    @Test
    fun theServiceIdlesOutOnlyInTheBackgroundWithNothingInFlight() {
        var now = 0L
        val idle = RelayPresenceIdleTimeout(300_000) { now }

        // Exactly 300 000 ms after creation counts as idle, as the third assertion shows.
        now = 300_000
        assertFalse(idle.shouldStop(isForeground = true))
        assertFalse(idle.shouldStop(isForeground = false, hasWorkInFlight = true))
        assertTrue(idle.shouldStop(isForeground = false))
        idle.markActive()
        assertFalse(idle.shouldStop(isForeground = false))
    }
}
