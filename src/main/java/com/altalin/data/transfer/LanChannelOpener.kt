/*
 * Opens a direct TCP frame channel to a peer on the LAN, found by fingerprint through PeerLocator,
 * or returns null so the caller can fall back to the relay. A per-peer map of failure times blocks
 * repeat attempts for 30 seconds. Both failed connects and failures on an already open channel
 * write to that map. A successful connection is wrapped, so later read or write errors invalidate
 * the located endpoint and record a failure. Timeouts while the app is in the foreground also
 * request a sync, limited to one request per 30 seconds across all peers.
 */
package com.altalin.data.transfer

import android.os.NetworkOnMainThreadException
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.sync.SyncTrigger
import com.altalin.domain.transfer.ChannelOpener
import com.altalin.domain.transfer.PeerLocator
import com.altalin.pairing.FrameChannel
import com.altalin.pairing.KtorFrameChannel
import com.altalin.service.AppForegroundState
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@Singleton
class LanChannelOpener @Inject constructor(
    private val peerLocator: PeerLocator,
    private val syncTrigger: SyncTrigger,
) : ChannelOpener {

    /**
     * One selector is shared by every socket this singleton opens, and it runs its I/O on
     * Dispatchers.IO.
     */
    private val selector = SelectorManager(Dispatchers.IO)

    /**
     * Time of the last sync nudge; because it starts at 0, the first eligible timeout always
     * passes the interval check.
     */
    private val lastForegroundNudgeAt = AtomicLong(0L)

    // Per-peer timestamp of the last failed LAN attempt. Attempts within RECENT_FAILURE_SKIP_MS of it
    // are skipped unless the caller bypasses the cache; the entry is removed on a successful connect.
    private val recentFailures = ConcurrentHashMap<String, Long>()

    override suspend fun open(peerFingerprint: String, bypassRecentFailureCache: Boolean): FrameChannel? =
        openTraced(peerFingerprint, bypassRecentFailureCache)

    // Logging is injectable; by default it goes to DiagnosticsLog.
    internal suspend fun openTraced(
        peerFingerprint: String,
        bypassRecentFailureCache: Boolean = false,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): FrameChannel? {
        // Example: a failure recorded at t=100000 and a new call at t=112000 give 12000ms elapsed,
        // which is below 30000, so the call returns null without locating the peer; at t=131000
        // the attempt goes ahead.
        if (!bypassRecentFailureCache) {
            val lastFailureAt = recentFailures[peerFingerprint]
            if (lastFailureAt != null) {
                val elapsedSinceFailure = System.currentTimeMillis() - lastFailureAt
                if (elapsedSinceFailure < RECENT_FAILURE_SKIP_MS) {
                    logInfo("Skipping LAN attempt for fp=$peerFingerprint - failed ${elapsedSinceFailure}ms ago")
                    return null
                }
            }
        }

        // Must not be called on the main thread - see the NetworkOnMainThreadException branch below.
        val startedAt = System.currentTimeMillis()
        // A missing endpoint also counts as a failure, so the lookup is not repeated for the next
        // 30 seconds unless the caller bypasses the cache.
        val endpoint = peerLocator.locate(peerFingerprint)
        if (endpoint == null) {
            logWarn("No LAN endpoint for fp=$peerFingerprint (${System.currentTimeMillis() - startedAt}ms) — falling back to relay", null)
            recentFailures[peerFingerprint] = System.currentTimeMillis()
            return null
        }
        return try {
            // Limits the connect to 8 seconds; when time runs out, withTimeout throws
            // TimeoutCancellationException, which the first catch handles.
            val socket = withTimeout(CONNECT_TIMEOUT_MS) {
                aSocket(selector).tcp().connect(InetSocketAddress(endpoint.host, endpoint.port))
            }
            logInfo("LAN connected to ${endpoint.host}:${endpoint.port} for fp=$peerFingerprint (${System.currentTimeMillis() - startedAt}ms)")
            // Clearing the entry stops the next call for this peer from being skipped.
            recentFailures.remove(peerFingerprint)
            InvalidatingFrameChannel(KtorFrameChannel(socket), peerFingerprint, logInfo, logWarn)
        } catch (timeout: TimeoutCancellationException) {
            logWarn("LAN connect to ${endpoint.host}:${endpoint.port} timed out for fp=$peerFingerprint (${System.currentTimeMillis() - startedAt}ms)", null)
            peerLocator.invalidate(peerFingerprint)
            recentFailures[peerFingerprint] = System.currentTimeMillis()
            nudgeForegroundRetrySoon(logInfo)
            null
        } catch (cancelled: CancellationException) {
            // A real cancellation of the caller is passed on instead of being swallowed by the
            // generic Exception branch.
            throw cancelled
        } catch (mainThread: NetworkOnMainThreadException) {
            // A caller error rather than a connectivity problem: reported loudly, and the endpoint is
            // neither invalidated nor recorded as a recent failure.
            logWarn("LAN connect for fp=$peerFingerprint attempted on the main thread — caller must use Dispatchers.IO", mainThread)
            null
        } catch (e: Exception) {
            logWarn("LAN connect to ${endpoint.host}:${endpoint.port} failed for fp=$peerFingerprint: ${e.message} (${System.currentTimeMillis() - startedAt}ms)", null)
            peerLocator.invalidate(peerFingerprint)
            recentFailures[peerFingerprint] = System.currentTimeMillis()
            null
        }
    }

    /**
     * Reads the last nudge time, checks the interval, then uses compareAndSet so that concurrent
     * callers who read the same value cannot both request a sync. Example: last=0 and now=50000
     * passes; a second call at 60000 sees 10000ms and returns.
     */
    private suspend fun nudgeForegroundRetrySoon(logInfo: (String) -> Unit) {
        if (!AppForegroundState.isForeground()) return
        val nowMs = System.currentTimeMillis()
        val lastNudgeMs = lastForegroundNudgeAt.get()
        if (nowMs - lastNudgeMs < FOREGROUND_NUDGE_MIN_INTERVAL_MS) return
        if (!lastForegroundNudgeAt.compareAndSet(lastNudgeMs, nowMs)) return
        logInfo("Foreground + LAN endpoint just invalidated — nudging a sync retry instead of waiting out backoff")
        // NonCancellable: this can run from InvalidatingFrameChannel's catch block, where the calling
        // coroutine may already be cancelled; the sync request should still go out.
        withContext(NonCancellable) { syncTrigger.requestSync() }
    }

    /**
     * Wraps the socket channel; as an inner class it shares the opener's failure map, locator and
     * nudge throttle.
     */
    private inner class InvalidatingFrameChannel(
        private val inner: FrameChannel,
        private val peerFingerprint: String,
        private val logInfo: (String) -> Unit,
        private val logWarn: (String, Throwable?) -> Unit,
    ) : FrameChannel {

        override suspend fun writeFully(bytes: ByteArray) = guarded { inner.writeFully(bytes) }

        override suspend fun readFully(dst: ByteArray) = guarded { inner.readFully(dst) }

        /**
         * close is not guarded, so an error while closing neither invalidates the endpoint nor
         * records a failure.
         */
        override suspend fun close() = inner.close()

        /**
         * Both catch branches rethrow after recording, so callers still see the original
         * exception.
         */
        private suspend fun guarded(block: suspend () -> Unit) {
            try {
                block()
            } catch (timeout: TimeoutCancellationException) {
                // A read or write timed out.
                logWarn("LAN channel to fp=$peerFingerprint timed out — invalidating its cached endpoint", timeout)
                recentFailures[peerFingerprint] = System.currentTimeMillis()
                peerLocator.invalidate(peerFingerprint)
                nudgeForegroundRetrySoon(logInfo)
                throw timeout
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Hard failure (connection reset, broken pipe, etc.). Pure invalidation, with no
                // foreground nudge.
                logWarn("LAN channel to fp=$peerFingerprint failed after connect — invalidating its cached endpoint", e)
                recentFailures[peerFingerprint] = System.currentTimeMillis()
                peerLocator.invalidate(peerFingerprint)
                throw e
            }
        }
    }

    /**
     * Both throttle windows are 30 seconds, while the connect timeout is 8 seconds.
     */
    private companion object {
        const val TAG = "LanChannelOpener"
        const val CONNECT_TIMEOUT_MS = 8_000L
        const val FOREGROUND_NUDGE_MIN_INTERVAL_MS = 30_000L
        const val RECENT_FAILURE_SKIP_MS = 30_000L

        val DEFAULT_LOG_INFO: (String) -> Unit = { message -> DiagnosticsLog.i(TAG, message) }
        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit = { message, cause -> DiagnosticsLog.w(TAG, message, cause) }
    }
}
