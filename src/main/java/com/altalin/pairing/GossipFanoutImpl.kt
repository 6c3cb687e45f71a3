package com.altalin.pairing

import com.altalin.crypto.Fingerprint
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.transfer.MediaSender
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Live [GossipFanout]. For each known peer offered for introduction — except the one
 * identified by `excludeFingerprint` — send a gossip-only message through [MediaSender].
 *
 * Each per-contact send gets the [RETRY_DELAYS_MS] ladder: the contact may be briefly
 * offline, so the gossip attempt is retried a few times before giving up.
 */
@Singleton
class GossipFanoutImpl @Inject constructor(
    private val pairingRepository: PairingRepository,
    private val mediaSender: MediaSender,
) : GossipFanout {

    /**
     * SupervisorJob keeps one failed fan-out from cancelling this scope and the other fan-outs it
     * runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun fanOutAsync(excludeFingerprint: String?) {
        // Fire-and-forget: the caller never waits, and one contact's retries can span about 100 s.
        scope.launch {
            fanOutAsyncTraced(excludeFingerprint)
        }
    }

    /**
     * The body of [fanOutAsync], with injectable [logInfo]/[logWarn] sinks. A failure to
     * enumerate peers and each per-contact outcome are traced.
     */
    internal suspend fun fanOutAsyncTraced(
        excludeFingerprint: String?,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable) -> Unit = DEFAULT_LOG_WARN,
    ) {
        // Every contact is gossiped concurrently; returns once all of them have finished.
        coroutineScope {
            val contacts = try {
                pairingRepository.knownPeersForIntroduction()
            } catch (e: Exception) {
                logWarn("Gossip fan-out: failed to list known peers", e)
                // On a listing failure no contact is gossiped and nothing is retried for this
                // call.
                return@coroutineScope
            }
            contacts.forEach { contact ->
                val fp = Fingerprint.of(contact.publicKey)
                // Skips only the excluded contact; every other contact is still launched.
                if (fp == excludeFingerprint) return@forEach
                // Each contact runs as its own child, so a slow contact does not hold up the
                // others.
                launch { fanOutToPeerWithRetry(fp, contact.publicKey, logInfo, logWarn) }
            }
        }
    }

    /**
     * Try `mediaSender.gossipOnly` immediately, then up to [RETRY_DELAYS_MS].size more
     * attempts with backoff between.
     */
    private suspend fun fanOutToPeerWithRetry(
        fp: String,
        publicKey: ByteArray,
        logInfo: (String) -> Unit,
        logWarn: (String, Throwable) -> Unit,
    ) {
        // With three delays this gives 4 attempts per contact.
        val attempts = 1 + RETRY_DELAYS_MS.size
        for (attemptIndex in 1..attempts) {
            // An attempt that throws counts as unreachable, exactly like `false`, and falls
            // through to the retry ladder; the exception is traced at warning.
            val result = runCatching { mediaSender.gossipOnly(fp, publicKey) }
            result.exceptionOrNull()?.let { logWarn("Gossip fan-out to fp=$fp threw (attempt $attemptIndex)", it) }
            val sent = result.getOrDefault(false)
            if (sent) {
                logInfo("Gossip fan-out to fp=$fp: reached (attempt $attemptIndex)")
                return
            }
            // The delay at index attemptIndex - 1 follows that attempt. Attempts 1–3 wait 10 s, 30
            // s and 60 s. Attempt 4 finds no entry and gives up, so the sends span at least 100 s
            // of waiting.
            val nextDelay = RETRY_DELAYS_MS.getOrNull(attemptIndex - 1)
            if (nextDelay == null) {
                logInfo("Gossip fan-out to fp=$fp: unreachable after $attemptIndex attempt(s), giving up")
                return
            }
            logInfo("Gossip fan-out to fp=$fp: unreachable (attempt $attemptIndex), retrying in ${nextDelay}ms")
            delay(nextDelay)
        }
    }

    private companion object {
        const val TAG = "GossipFanout"
        // Wall-clock window between gossip attempts. The first gossip attempt is immediate;
        // subsequent ones wait this long so the contact has time to come back online.
        val RETRY_DELAYS_MS = listOf(10_000L, 30_000L, 60_000L)

        // Default log sinks for [fanOutAsyncTraced].
        val DEFAULT_LOG_INFO: (String) -> Unit = { DiagnosticsLog.i(TAG, it) }
        val DEFAULT_LOG_WARN: (String, Throwable) -> Unit = { m, e -> DiagnosticsLog.w(TAG, m, e) }
    }
}
