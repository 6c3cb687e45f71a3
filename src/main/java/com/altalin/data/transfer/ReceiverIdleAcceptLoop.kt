package com.altalin.data.transfer

import com.altalin.diagnostics.DiagnosticsLog
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Two-sided accept/consume structure for the receiver side of a sender session.
 * [start] launches:
 *
 * 1. A **producer** coroutine that calls [acceptOne] in a loop and pushes each accepted
 *    link onto an unbounded channel. On a failed [acceptOne] call the producer logs and
 *    backs off ([RETRY_BACKOFF_MS]) before retrying, so one transient failure does not
 *    kill the producer.
 * 2. A **consumer** coroutine that pulls the next link, giving up after [idleTimeoutMs]
 *    of no new link, and hands each link to [onConnection] in its own coroutine.
 *
 * **[onIdleTimeout] is consulted only when nothing is in flight.** While any
 * [onConnection] coroutine is still running, an idle timeout just restarts the idle
 * window; the session only ends once no such coroutine is left to finish.
 *
 * Producer, consumer and [onConnection] coroutines all run in [scope], so cancelling it
 * tears them all down.
 */
class ReceiverIdleAcceptLoop(
    private val idleTimeoutMs: Long,
    private val scope: CoroutineScope,
    private val acceptOne: suspend () -> MediaFramedLink,
    private val onConnection: suspend (MediaFramedLink) -> Unit,
    private val onIdleTimeout: () -> Boolean,
    /**
     * Logs the throwable from a failed [acceptOne] call before the backoff retry.
     * Default routes to [DiagnosticsLog.w].
     */
    private val logWarn: (message: String, t: Throwable) -> Unit = DEFAULT_LOG_WARN,
) {
    /** Number of [onConnection] coroutines currently running — guards idle shutdown. */
    internal val inFlight = AtomicInteger(0)

    /**
     * Unbounded so the accept producer can always enqueue a freshly accepted link
     * without waiting for the consumer.
     */
    internal val accepted = Channel<MediaFramedLink>(Channel.UNLIMITED)
    private var producerJob: Job? = null
    private var consumerJob: Job? = null

    fun start() {
        producerJob = scope.launch { runAcceptProducer() }
        consumerJob = scope.launch { runConsumeLoop() }
    }

    /**
     * Cancels the consumer and the producer. Coroutines already running [onConnection]
     * are not cancelled here; they run in [scope] and end with it.
     */
    fun stop() {
        consumerJob?.cancel()
        producerJob?.cancel()
    }

    private suspend fun runAcceptProducer() {
        while (true) {
            val link = try {
                acceptOne()
            } catch (e: CancellationException) {
                // Rethrown so stop() or cancelling scope ends the producer instead of the catch
                // below treating it as a retryable failure.
                throw e
            } catch (e: Exception) {
                logWarn("acceptOne() threw — retrying after a short backoff", e)
                // delay is cancellable, so a stop during backoff also ends the producer.
                delay(RETRY_BACKOFF_MS)
                continue
            }
            // Never suspends, because the channel is unlimited.
            accepted.send(link)
        }
    }

    private suspend fun runConsumeLoop() {
        while (true) {
            val link = try {
                // The timeout restarts on every pass, so the idle window is measured from the last
                // received link or the last timeout.
                withTimeout(idleTimeoutMs) { accepted.receive() }
            } catch (_: TimeoutCancellationException) {
                // inFlight is checked first, so onIdleTimeout is never called while a handler
                // runs.
                if (inFlight.get() == 0 && onIdleTimeout()) {
                    // Session is idle and the caller agreed to end it: stop the producer too.
                    producerJob?.cancel()
                    return
                }
                // Work still in flight or onIdleTimeout declined:
                // keep the session open, restart the idle window.
                continue
            }
            // Counted before the launch, so an idle timeout that fires before the new coroutine
            // starts still sees this link as in flight and keeps the session open.
            inFlight.incrementAndGet()
            scope.launch {
                try {
                    onConnection(link)
                } finally {
                    // In finally so a throwing or cancelled onConnection still releases its count;
                    // otherwise inFlight would stay above zero and block idle shutdown for good.
                    inFlight.decrementAndGet()
                }
            }
        }
    }

    private companion object {
        const val TAG = "AltaLinSync"
        const val RETRY_BACKOFF_MS = 1_000L
        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit =
            { message, cause -> DiagnosticsLog.w(TAG, message, cause) }
    }
}
