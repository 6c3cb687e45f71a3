package com.altalin.data.transfer

import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.dao.PeerDao
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.transfer.ChannelOpener
import com.altalin.domain.transfer.MediaPuller
import com.altalin.domain.transfer.PullSummary
import java.util.Base64
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * For every family member, opens a transport link and asks for an album over it through
 * [MediaPullSession].
 *
 * **Iterates two transports per peer — LAN first, relay as the fallback.** A pull that fails on
 * every transport is just a no-op for that peer for this cycle.
 */
@Singleton
class KtorMediaPuller @Inject constructor(
    private val peerDao: PeerDao,
    @Named("lan") private val lanOpener: ChannelOpener,
    @Named("relay") private val relayOpener: ChannelOpener,
    private val identity: IdentityKeyManager,
    private val session: MediaPullSession,
) : MediaPuller {

    override suspend fun requestAlbum(albumSyncKey: String): PullSummary =
        requestAlbumTraced(albumSyncKey)

    override suspend fun requestAlbums(albumSyncKeys: List<String>): Map<String, PullSummary> =
        requestAlbumsTraced(albumSyncKeys)

    /**
     * [requestAlbum] with diagnostics hooks injected; the hooks default to [DiagnosticsLog].
     * Iterates LAN then relay per peer (see the class KDoc).
     */
    internal suspend fun requestAlbumTraced(
        albumSyncKey: String,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): PullSummary = withContext(Dispatchers.IO) {
        // Peers lacking a fingerprint or public key are never asked and do not count in
        // askedPeers.
        val peers = peerDao.getFamilyMembers()
            .filter { it.publicKeyFingerprint != null && it.publicKey != null }
        var reached = 0
        for (peer in peers) {
            val fingerprint = peer.publicKeyFingerprint!!
            var delivered = false
            for (opener in listOf(lanOpener, relayOpener)) {
                // A transport with no channel to this peer is skipped without a timeout.
                val channel = opener.open(fingerprint) ?: continue
                val link = MediaFramedLink(channel)
                // A false from the session counts like a failed transport and moves on to the
                // relay.
                delivered = try {
                    // The deadline covers one transport, so a peer can take up to 180_000 ms when
                    // both time out. Only a timeout is caught; any other exception from the
                    // session ends the whole pull for the remaining peers.
                    withTimeout(PULL_TIMEOUT_MS) {
                        session.requestAlbum(
                            link, identity.publicKey(), identity.privateKey(),
                            Base64.getUrlDecoder().decode(peer.publicKey),
                            albumSyncKey,
                            logWarn = logWarn,
                        )
                    }
                } catch (e: TimeoutCancellationException) {
                    logWarn("Pull request to fp=$fingerprint timed out after ${PULL_TIMEOUT_MS}ms", null)
                    false
                } finally {
                    // A failing close must not mask the pull's own outcome.
                    runCatching { link.close() }
                }
                if (delivered) break
            }
            if (!delivered) {
                logWarn("Pull request to fp=$fingerprint failed on every transport", null)
            }
            if (delivered) reached++
        }
        logInfo("requestAlbum($albumSyncKey): asked ${peers.size} peer(s), reached $reached")
        PullSummary(peersAsked = peers.size, peersReached = reached)
    }

    /**
     * [requestAlbum] for many albums sharing one transport per peer. Per peer, LAN is tried
     * first; the relay is only tried when LAN yields no channel, times out, or the responder
     * rejects every album (all `false` results).
     */
    internal suspend fun requestAlbumsTraced(
        albumSyncKeys: List<String>,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): Map<String, PullSummary> = withContext(Dispatchers.IO) {
        // An empty batch returns before touching the peer table.
        if (albumSyncKeys.isEmpty()) return@withContext emptyMap()
        val peers = peerDao.getFamilyMembers()
            .filter { it.publicKeyFingerprint != null && it.publicKey != null }
        val reached = HashMap<String, Int>(albumSyncKeys.size)
        // Pre-filled so every requested album reports 0 when no peer delivered it, and getValue
        // never misses.
        albumSyncKeys.forEach { reached[it] = 0 }
        for (peer in peers) {
            val fingerprint = peer.publicKeyFingerprint!!
            // Scale the deadline with the batch size.
            val batchTimeoutMs = batchTimeoutMs(albumSyncKeys.size)
            var results: Map<String, Boolean>? = null
            for (opener in listOf(lanOpener, relayOpener)) {
                val channel = opener.open(fingerprint) ?: continue
                val link = MediaFramedLink(channel)
                val attempt = try {
                    withTimeout(batchTimeoutMs) {
                        session.requestAlbums(
                            link, identity.publicKey(), identity.privateKey(),
                            Base64.getUrlDecoder().decode(peer.publicKey),
                            albumSyncKeys,
                            logWarn = logWarn,
                        )
                    }
                } catch (e: TimeoutCancellationException) {
                    logWarn("Pull request batch to fp=$fingerprint timed out after ${batchTimeoutMs}ms", null)
                    null
                } finally {
                    runCatching { link.close() }
                }
                // Results from any transport that answered are kept even when all are false, so an
                // all-false LAN reply survives a relay that yields no channel or times out. A
                // non-null map only means some transport answered, not that anything was
                // delivered.
                if (attempt != null) {
                    results = attempt
                    // Retry the other transport only when the responder rejected everything.
                    if (attempt.values.any { it }) break
                }
            }
            if (results == null) {
                logWarn("Pull request batch to fp=$fingerprint failed on every transport", null)
            } else {
                for ((syncKey, delivered) in results) {
                    // Every key in the session's results must be one of albumSyncKeys, since
                    // getValue throws for a key missing from reached.
                    if (delivered) reached[syncKey] = reached.getValue(syncKey) + 1
                }
            }
        }
        logInfo("requestAlbums(${albumSyncKeys.size} albums): asked ${peers.size} peer(s)")
        // peersAsked is the same for every album; only peersReached differs.
        albumSyncKeys.associateWith { PullSummary(peersAsked = peers.size, peersReached = reached.getValue(it)) }
    }

    private companion object {
        const val TAG = "AltaLinSync"
        const val PULL_TIMEOUT_MS = 90_000L

        /** Extra slack per album beyond the first in a batch pull. */
        const val PER_ADDITIONAL_ALBUM_TIMEOUT_MS = 5_000L

        val DEFAULT_LOG_INFO: (String) -> Unit = { message -> DiagnosticsLog.i(TAG, message) }

        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit =
            { message, cause -> DiagnosticsLog.w(TAG, message, cause) }

        /** The deadline for a batch pull of [albumCount] albums. */
        fun batchTimeoutMs(albumCount: Int): Long =
            PULL_TIMEOUT_MS + PER_ADDITIONAL_ALBUM_TIMEOUT_MS * (albumCount - 1).coerceAtLeast(0)
    }
}
