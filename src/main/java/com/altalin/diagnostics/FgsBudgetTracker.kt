/*
 * Keeps a per-service log of foreground service events and answers budget questions from it. Every
 * record method runs through appendEvent, which reads the whole list, adds the event, drops
 * expired entries and rewrites the single preference key as newline-joined encoded events. Every
 * query decodes the full list again on each call. Usage pairs each service's START with its next
 * STOP in time order, then clips every interval to the window.
 */
package com.altalin.diagnostics

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlin.math.min

/**
 * Persisted timeline of foreground service START / STOP / REJECTED / TIMEOUT events,
 * stored in SharedPreferences. Events older than [RETENTION_MS] are pruned on every
 * write. [estimatedUsageMs] only counts intervals that overlap the rolling
 * [ROLLING_WINDOW_MS] window.
 */
@Singleton
class FgsBudgetTracker @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Synchronizing the record methods keeps appendEvent's read-modify-write from losing a
     * concurrent append. The query methods are not synchronized.
     */
    @Synchronized
    fun recordStart(service: String, nowMs: Long = System.currentTimeMillis()) {
        appendEvent(Event(EventType.START, service, nowMs), nowMs)
    }

    @Synchronized
    fun recordStop(service: String, nowMs: Long = System.currentTimeMillis()) {
        appendEvent(Event(EventType.STOP, service, nowMs), nowMs)
    }

    @Synchronized
    fun recordRejection(service: String, nowMs: Long = System.currentTimeMillis()) {
        appendEvent(Event(EventType.REJECTED, service, nowMs), nowMs)
    }

    @Synchronized
    fun recordTimeout(service: String, nowMs: Long = System.currentTimeMillis()) {
        appendEvent(Event(EventType.TIMEOUT, service, nowMs), nowMs)
    }

    /** Sum of observable FGS activity that overlaps [nowMs - windowMs, nowMs]. */
    fun estimatedUsageMs(nowMs: Long = System.currentTimeMillis(), windowMs: Long = ROLLING_WINDOW_MS): Long {
        return computeEstimatedUsageMs(loadEvents(), nowMs, windowMs)
    }

    fun rejectionCount(nowMs: Long = System.currentTimeMillis(), windowMs: Long = ROLLING_WINDOW_MS): Int =
        loadEvents().count { it.type == EventType.REJECTED && withinWindow(it.atMs, nowMs, windowMs) }

    fun timeoutCount(nowMs: Long = System.currentTimeMillis(), windowMs: Long = ROLLING_WINDOW_MS): Int =
        loadEvents().count { it.type == EventType.TIMEOUT && withinWindow(it.atMs, nowMs, windowMs) }

    /** True when [service] has an OPEN interval (last start, no matching stop). */
    fun isActive(service: String): Boolean {
        return loadEvents()
            .asSequence()
            .filter { it.service == service && (it.type == EventType.START || it.type == EventType.STOP) }
            .maxByOrNull { it.atMs }
            ?.type == EventType.START
    }

    private fun appendEvent(event: Event, nowMs: Long) {
        val updated = (loadEvents() + event)
            .filter { nowMs - it.atMs <= RETENTION_MS }
        prefs.edit {
            putString(KEY_EVENTS, updated.joinToString(separator = EVENT_SEPARATOR) { it.encode() })
        }
    }

    private fun loadEvents(): List<Event> {
        val raw = prefs.getString(KEY_EVENTS, null) ?: return emptyList()
        if (raw.isEmpty()) return emptyList()
        // Fragments that fail to decode are dropped here. The next appendEvent then rewrites the
        // list without them.
        return raw.split(EVENT_SEPARATOR).mapNotNull { Event.decodeOrNull(it) }
    }

    companion object {
        private const val PREFS_NAME = "altalin_fgs_budget"
        private const val KEY_EVENTS = "events"
        private const val EVENT_SEPARATOR = "\n"
        const val ROLLING_WINDOW_MS: Long = 24L * 60L * 60L * 1000L
        /**
         * Twenty-five hours. A START up to one hour older than the window survives pruning, so its
         * STOP inside the window still contributes the clipped overlap.
         */
        private const val RETENTION_MS: Long = ROLLING_WINDOW_MS + 60L * 60L * 1000L

        /**
         * Gives code outside injection the same singleton through the Hilt entry point. Any
         * Context works because its application context is used.
         */
        fun from(context: Context): FgsBudgetTracker {
            val appContext = context.applicationContext
            return EntryPointAccessors.fromApplication(
                appContext,
                FgsBudgetTrackerEntryPoint::class.java,
            ).fgsBudgetTracker()
        }

        /**
         * Example with now at 100 h and a 24 h window, so the window starts at 76 h: START at 70 h
         * and STOP at 80 h clip to 4 h, and a later START at 95 h with no STOP adds 5 h, for 9 h
         * in total. Totals of different services are summed, so overlapping services count twice.
         */
        internal fun computeEstimatedUsageMs(events: List<Event>, nowMs: Long, windowMs: Long): Long {
            val start = nowMs - windowMs
            return events
                .filter { it.type == EventType.START || it.type == EventType.STOP }
                .groupBy { it.service }
                .values
                .fold(0L) { acc, serviceEvents ->
                    var startMs: Long? = null
                    var total = acc
                    // After sorting by time, a repeated START replaces the earlier open start, so
                    // only the latest one counts. A STOP with no open START adds nothing.
                    for (event in serviceEvents.sortedBy { it.atMs }) {
                        when (event.type) {
                            EventType.START -> startMs = event.atMs
                            EventType.STOP -> {
                                val openStart = startMs
                                if (openStart != null) {
                                    total += clippedDurationMs(
                                        startMs = openStart,
                                        endMs = event.atMs,
                                        windowStartMs = start,
                                        windowEndMs = nowMs,
                                    )
                                }
                                startMs = null
                            }
                            else -> Unit
                        }
                    }
                    if (startMs != null) {
                        // Still-active service: count its open interval up to "now".
                        total += clippedDurationMs(
                            startMs = startMs,
                            endMs = nowMs,
                            windowStartMs = start,
                            windowEndMs = nowMs,
                        )
                    }
                    total
                }
        }

        private fun withinWindow(atMs: Long, nowMs: Long, windowMs: Long): Boolean {
            val age = nowMs - atMs
            // The range is inclusive at both ends, so an event exactly windowMs old counts. An
            // event stamped after nowMs has negative age and is excluded.
            return age in 0L..windowMs
        }

        private fun clippedDurationMs(
            startMs: Long,
            endMs: Long,
            windowStartMs: Long,
            windowEndMs: Long,
        ): Long {
            val overlapStart = max(startMs, windowStartMs)
            val overlapEnd = min(endMs, windowEndMs)
            // Example: interval 70..80 against window 76..100 gives 4. An interval wholly before
            // the window gives a negative overlap, which is clamped to 0.
            return (overlapEnd - overlapStart).coerceAtLeast(0L)
        }
    }
}
