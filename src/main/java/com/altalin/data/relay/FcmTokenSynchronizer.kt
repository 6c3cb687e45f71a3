package com.altalin.data.relay

import com.altalin.diagnostics.DiagnosticsLog
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the relay's registration of this device in sync with the FCM token, from app start and
 * on every token rotation, without re-registering on every launch.
 *
 * - [sync] runs on app start: it primes [RelayClient]'s hint with the stored token, fetches the
 *   current token from [provider], and re-registers with the relay only when the fetched token
 *   differs from the stored one. In the common "unchanged" case the cached token is left alone
 *   and no registration is attempted.
 * - [onTokenRotated] handles a new token: it sets the hint and registers the new token.
 *
 * Each runs with three registration attempts; if all fail it logs and gives up without
 * persisting, so the next trigger re-attempts rather than leaving a false "registered" cache
 * behind.
 */
class FcmTokenSynchronizer @Inject constructor(
    private val provider: FcmTokenProvider,
    private val store: FcmTokenStore,
    private val relayClient: RelayClient,
    private val registrar: RelayDeviceRegistrar,
) {

    private companion object {
        const val TAG = "FcmTokenSynchronizer"

        /**
         * Upper bound on the token fetch in [sync]. [FcmTokenProvider.current] may not return
         * promptly, so bounding it keeps app-start sync from waiting indefinitely. Not applied to
         * the rotation path.
         */
        const val TOKEN_FETCH_TIMEOUT_MS = 30_000L

        /** Delay before each registration attempt: immediate, then +5s, then +30s. */
        val RETRY_DELAYS_MS = longArrayOf(0L, 5_000L, 30_000L)

        /** Production loggers. The token itself is never included in the messages. */
        val DEFAULT_LOG_INFO: (String) -> Unit = { msg -> DiagnosticsLog.i(TAG, msg) }
        val DEFAULT_LOG_WARN: (String) -> Unit = { msg -> DiagnosticsLog.w(TAG, msg) }
    }

    /**
     * App-start sync: prime the hint from the store, then fetch the current token and re-register
     * only if it changed.
     */
    suspend fun sync(
        setToken: (String) -> Unit = relayClient::setFcmToken,
        register: suspend (String) -> Boolean = { registrar.register(it) },
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String) -> Unit = DEFAULT_LOG_WARN,
    ) {
        // Prime the hint from the stored token before fetching the current one.
        val stored = store.get()
        if (stored != null) setToken(stored)

        // Bounded fetch; on timeout, keep the cached token and try again on the next app start.
        val current = withTimeoutOrNull(TOKEN_FETCH_TIMEOUT_MS) { provider.current() } ?: run {
            logWarn("Could not read the current FCM token; keeping the cached registration")
            // This return is inside run, so it leaves sync, not just the block.
            return
        }
        // The hint follows the fetched token even if registration below fails.
        setToken(current)
        // A null stored never equals current, so a first install always registers.
        if (current == stored) return // common case: already registered, no network call

        logInfo(if (stored == null) "No FCM token registered yet; registering with the relay" else "FCM token changed since it was last registered; re-registering with the relay")
        registerWithRetry(current, register, logWarn)
    }

    /**
     * FCM token-rotation callback: set the hint and register the new token.
     */
    suspend fun onTokenRotated(
        token: String,
        setToken: (String) -> Unit = relayClient::setFcmToken,
        register: suspend (String) -> Boolean = { registrar.register(it) },
        logWarn: (String) -> Unit = DEFAULT_LOG_WARN,
    ) {
        // The hint is set even if every attempt fails, while the store keeps the older token.
        setToken(token)
        // No comparison with the stored token here, so a repeated token is registered again.
        registerWithRetry(token, register, logWarn)
    }

    /**
     * Register [token] with the relay, retrying on a backoff. Persists only on success, so a
     * failure leaves the cache stale and the next sync/rotation re-attempts. Logs the attempt
     * outcome, never the token itself.
     */
    private suspend fun registerWithRetry(
        token: String,
        register: suspend (String) -> Boolean,
        logWarn: (String) -> Unit,
    ) {
        // Delays run before each attempt, so the worst case waits 0 + 5s + 30s = 35s in total,
        // with no wait after the last failure.
        RETRY_DELAYS_MS.forEachIndexed { index, delayMs ->
            if (delayMs > 0) delay(delayMs)
            if (register(token)) {
                // Stored only after a successful register, so in sync a stored token equal to the
                // fetched one means that token is already registered. Storing earlier would make
                // sync skip a failed registration.
                store.set(token)
                return
            }
            // With three delays this reads "attempt 1/3", "2/3", then "3/3".
            logWarn("Relay device registration failed (attempt ${index + 1}/${RETRY_DELAYS_MS.size})")
        }
        logWarn("Giving up registering the FCM token for now; the next app start will retry")
    }
}
