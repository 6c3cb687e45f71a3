package com.altalin.data.transfer

import java.time.Clock
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Counts the pushes being received right now, per album syncKey, so an open album can show that
 * media is arriving. Receives without an album key are not counted. A start whose end was never
 * reported stops counting after [STALE_AFTER].
 */
@Singleton
class IncomingReceiveTracker @Inject constructor(
    private val clock: Clock,
) {
    private val started = HashMap<String, MutableList<Instant>>()
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** Album syncKey to the number of receives in progress; albums with none are absent. */
    val counts: StateFlow<Map<String, Int>> = _counts.asStateFlow()

    fun onReceiveStarted(albumSyncKey: String?) {
        if (albumSyncKey == null) return
        synchronized(started) {
            started.getOrPut(albumSyncKey) { ArrayList() } += Instant.now(clock)
            publish()
        }
    }

    fun onReceiveEnded(albumSyncKey: String?) {
        if (albumSyncKey == null) return
        synchronized(started) {
            started[albumSyncKey]?.let { if (it.isNotEmpty()) it.removeAt(0) }
            publish()
        }
    }

    private fun publish() {
        val cutoff = Instant.now(clock).minus(STALE_AFTER)
        started.values.forEach { starts -> starts.removeAll { it.isBefore(cutoff) } }
        started.values.removeAll { it.isEmpty() }
        _counts.value = started.mapValues { it.value.size }
    }

    private companion object {
        // Longer than a sender's whole batch (at most 900 s).
        val STALE_AFTER: Duration = Duration.ofMinutes(20)
    }
}
