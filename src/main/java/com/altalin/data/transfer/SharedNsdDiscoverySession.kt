package com.altalin.data.transfer

import com.altalin.domain.transfer.PeerEndpoint
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shares one NSD discovery among concurrent callers of [awaitEndpoint].
 *
 * Discovery is started when the first caller subscribes and stopped when the
 * last one leaves. Endpoints found while discovery runs are remembered in
 * [seen] and broadcast on [found].
 */
class SharedNsdDiscoverySession(
	private val startDiscovery: (onFound: (fingerprint: String, endpoint: PeerEndpoint) -> Unit) -> Unit,
	private val stopDiscovery: () -> Unit,
) {
	/**
	 * Guarded by mutex; discovery runs while this is above zero.
	 */
	private var subscriberCount = 0
	private val mutex = Mutex()
	private val seen = ConcurrentHashMap<String, PeerEndpoint>()

	/**
	 * No replay, so an endpoint emitted before a caller starts collecting is lost here; seen,
	 * read again once the caller is subscribed, covers that case.
	 */
	val found = MutableSharedFlow<Pair<String, PeerEndpoint>>(replay = 0, extraBufferCapacity = 16)

	suspend fun awaitEndpoint(targetFingerprint: String, timeoutMs: Long): PeerEndpoint? {
		subscribe()
		try {
			// Endpoints found earlier in the current discovery run are returned without waiting.
			seen[targetFingerprint]?.let { return it }
			return withTimeoutOrNull(timeoutMs) {
				// seen is read again once subscribed, for an endpoint found after the check above.
				found.onSubscription { seen[targetFingerprint]?.let { emit(targetFingerprint to it) } }
					.first { it.first == targetFingerprint }.second
			}
		} finally {
			// Runs on success, timeout and cancellation alike, so the count always drops back and
			// the last caller stops discovery.
			unsubscribe()
		}
	}

	private suspend fun subscribe() = mutex.withLock {
		if (subscriberCount == 0) {
			// Start each discovery run empty so endpoints from a previous run are not returned.
			seen.clear()
			startDiscovery { fp, endpoint ->
				seen[fp] = endpoint
				// tryEmit never suspends the discovery callback; if the 16-slot buffer is full the
				// event is dropped, though seen still holds it.
				found.tryEmit(fp to endpoint)
			}
		}
		subscriberCount++
	}

	private suspend fun unsubscribe() = mutex.withLock {
		subscriberCount--
		if (subscriberCount == 0) {
			stopDiscovery()
		}
	}
}
