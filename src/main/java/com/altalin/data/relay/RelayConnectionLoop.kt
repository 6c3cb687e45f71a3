package com.altalin.data.relay

import com.altalin.diagnostics.DiagnosticsLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps a relay connection alive: calls [connectOnce] repeatedly, forever, with exponential
 * backoff per [BackoffPolicy] each time that call returns, including when it throws. The delay is
 * reset to [BackoffPolicy.baseDelayMs] whenever [Handlers.onConnected] fires, so a connection that
 * was online before it dropped re-dials after the short delay.
 *
 * A non-cancellation `Exception` from [connectOnce] is logged via [logWarn] and followed by the
 * same backoff/retry as a normal return; cancellation is propagated. Only [stop] tears the loop
 * down on purpose.
 */
class RelayConnectionLoop(
    private val scope: CoroutineScope,
    private val backoff: BackoffPolicy = BackoffPolicy(),
    /** Warning sink for each caught [connectOnce] failure. Defaults to [DiagnosticsLog]. */
    private val logWarn: (message: String, cause: Throwable) -> Unit = DEFAULT_LOG_WARN,
    private val connectOnce: suspend (Handlers) -> Unit,
) {
    interface Handlers {
        /** Call this once the channel is actually usable. */
        fun onConnected()
    }

    private var job: Job? = null

    private val _online = MutableStateFlow(false)

    /**
     * True from the moment [Handlers.onConnected] fires until the current [connectOnce] call ends;
     * false during connect attempts and backoff delays.
     */
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** Idempotent: a second call while already running is a no-op. */
    fun start() {
        // A completed or cancelled job is not active, so start() after stop() launches a fresh
        // loop.
        if (job?.isActive == true) return
        job = scope.launch { runLoop() }
    }

    /** Cancels the loop coroutine (and any [connectOnce] call in flight) and resets [online] to false. */
    fun stop() {
        job?.cancel()
        // Clearing the reference lets a later start() launch a new loop without waiting for the
        // cancelled one to finish.
        job = null
        _online.value = false
    }

    private suspend fun runLoop() {
        var backoffDelayMs = backoff.baseDelayMs
        val handlers = object : Handlers {
            override fun onConnected() {
                _online.value = true
                // The reset happens while connected. The growth step runs after the delay, so the
                // first wait after a drop is exactly baseDelayMs.
                backoffDelayMs = backoff.baseDelayMs
            }
        }
        while (true) {
            try {
                connectOnce(handlers)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                // Treated like any other socket drop: log and fall through to backoff/retry.
                logWarn("connectOnce threw, falling back to backoff+retry", exception)
            }
            // Reached after every normal return or caught exception, so `online` is never left
            // true during backoff.
            _online.value = false
            delay(backoffDelayMs)
            // The delay grows after each wait. For example, with a base of 1000 ms and a
            // multiplier of 2, waits run 1000, 2000, 4000 ms and so on, capped at maxDelayMs.
            backoffDelayMs = (backoffDelayMs * backoff.multiplier).coerceAtMost(backoff.maxDelayMs)
        }
    }

    private companion object {
        const val TAG = "RelayConnectionLoop"

        val DEFAULT_LOG_WARN: (String, Throwable) -> Unit = { message, cause ->
            DiagnosticsLog.w(TAG, message, cause)
        }
    }
}
