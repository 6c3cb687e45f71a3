/*
 * Finds the current host and port of a known peer from its fingerprint. locate reads the Peer row
 * and builds a cached endpoint from its last-seen host and port. It passes that endpoint, the TCP
 * probe and a bounded shared mDNS discovery to PeerLocationResolver, then writes any resolved
 * endpoint back to the row. Discovery runs through SharedNsdDiscoverySession, which calls
 * startNsdDiscovery and stopNsdDiscovery. Found services are resolved one at a time and reported
 * as fingerprint and endpoint pairs. activeListener is the state shared between starting and
 * stopping discovery.
 */
package com.altalin.data.transfer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.altalin.data.local.dao.PeerDao
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.transfer.PeerEndpoint
import com.altalin.domain.transfer.PeerLocator
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Clock
import java.time.Instant
import javax.inject.Inject

/**
 * Résolution [PeerLocator] en couches (voir [PeerLocationResolver]) : cache IP (`Peer.lastSeenHost`) →
 * [NsdManager.discoverServices] (clé TXT `fp`). Le cache est rafraîchi avec l'endpoint résolu. Les `Peer`
 * ne sont pas créés par la découverte.
 */
class NsdPeerLocator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val peerDao: PeerDao,
    private val clock: Clock
) : PeerLocator {

    /**
     * The !! throws on first use if the system returns no NsdManager.
     */
    private val nsdManager: NsdManager by lazy { context.getSystemService(NsdManager::class.java)!! }
    private val resolver = PeerLocationResolver()
    /**
     * Holds only the listener of the latest startNsdDiscovery call, and stopNsdDiscovery stops
     * only that one.
     */
    private var activeListener: NsdManager.DiscoveryListener? = null

    /** Mutualise la discovery mDNS entre `locate()` concurrents. */
    internal val discoverySession = SharedNsdDiscoverySession(
        startDiscovery = { onFound -> startNsdDiscovery(onFound) },
        stopDiscovery = { stopNsdDiscovery() }
    )

    override suspend fun locate(peerFingerprint: String): PeerEndpoint? {
        // Wall-clock time is used only to report the elapsed milliseconds in the logs.
        val startedAt = System.currentTimeMillis()
        val peer = peerDao.getByFingerprint(peerFingerprint)
        if (peer == null) {
            DiagnosticsLog.w(TAG, "locate: no Peer row for fp=$peerFingerprint")
            return null
        }
        // A cache endpoint exists only when both host and port are stored; a host with a null port
        // gives the resolver a null cache.
        val cached = peer.lastSeenHost?.let { host ->
            peer.lastSeenPort?.let { port -> PeerEndpoint(host, port) }
        }
        // The discover lambda waits at most DISCOVERY_TIMEOUT_MS (10 s) for this fingerprint in
        // the shared session.
        val outcome = resolver.resolve(
            cachedEndpoint = cached,
            probe = ::probe,
            discover = { discoverySession.awaitEndpoint(peerFingerprint, DISCOVERY_TIMEOUT_MS) }
        )
        val elapsedMs = System.currentTimeMillis() - startedAt
        val endpoint = outcome.endpoint
        if (endpoint == null) {
            DiagnosticsLog.w(
                TAG,
                "locate: unresolved for fp=$peerFingerprint (cache=${cached != null}, ${elapsedMs}ms)"
            )
            return null
        }
        DiagnosticsLog.i(
            TAG,
            "locate: ${outcome.source} -> ${endpoint.host}:${endpoint.port} for fp=$peerFingerprint (${elapsedMs}ms)"
        )
        // Rafraîchit le cache avec l'endpoint résolu.
        if (outcome.source != PeerLocationSource.NONE) {
            // The timestamp comes from the injected clock.
            peerDao.updateLastSeen(peer.id, endpoint.host, endpoint.port, Instant.now(clock))
        }
        return endpoint
    }

    override suspend fun invalidate(peerFingerprint: String) {
        // Clearing the stored host and port means the next locate has no cache endpoint to probe.
        peerDao.clearLastSeen(peerFingerprint)
    }

    /** Ouvre/ferme une connexion éphémère vers le receveur (~1,5 s) : `true` = le cache est encore joignable. */
    internal fun probe(endpoint: PeerEndpoint): Boolean =
        try {
            // use closes the socket on every path, so the probe only checks that a connection
            // opens within 1500 ms. A refused connection, a timeout or an unknown host is an
            // IOException and gives false.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(endpoint.host, endpoint.port), PROBE_TIMEOUT_MS)
            }
            true
        } catch (e: IOException) {
            false
        }

    internal fun startNsdDiscovery(onFound: (fp: String, endpoint: PeerEndpoint) -> Unit) {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // A failed start leaves nothing registered, so there is nothing left to stop.
                if (activeListener === this) activeListener = null
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

            // These are per-listener queue state, read and written only under the pending monitor.
            private val pending = ArrayDeque<NsdServiceInfo>()
            private var resolving = false

            // This resets the flag and pops the next service inside the lock. It calls
            // onServiceFound outside the lock, which sets the flag again. For example, if A, B and
            // C are found quickly, A resolves while B and C wait, and each completion starts the
            // next.
            private fun resolveNextPending() {
                val next = synchronized(pending) {
                    resolving = false
                    pending.removeFirstOrNull()
                }
                next?.let { onServiceFound(it) }
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Resolves run one at a time; services found meanwhile wait their turn.
                synchronized(pending) {
                    if (resolving) {
                        pending.addLast(serviceInfo)
                        return
                    }
                    resolving = true
                }
                // Both resolve callbacks end in resolveNextPending; if one of them skipped it, the
                // queue would stay blocked for good.
                nsdManager.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            resolveNextPending()
                        }
                        override fun onServiceResolved(resolvedInfo: NsdServiceInfo) {
                            // The "fp" bytes are decoded as UTF-8. A service with no "fp"
                            // attribute or no host is dropped, but the queue still moves on.
                            val fpAttr = resolvedInfo.attributes["fp"]
                            val fingerprint = fpAttr?.let { raw -> String(raw, Charsets.UTF_8) }
                            val host = resolvedInfo.host?.hostAddress
                            if (fingerprint != null && host != null) {
                                onFound(fingerprint, PeerEndpoint(host, resolvedInfo.port))
                            }
                            resolveNextPending()
                        }
                    }
                )
            }
        }
        // The listener is stored before discoverServices so that the identity check in
        // onStartDiscoveryFailed can match it.
        activeListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    internal fun stopNsdDiscovery() {
        // After a failed start the field is null, so stopServiceDiscovery is not called.
        activeListener?.let { nsdManager.stopServiceDiscovery(it) }
        activeListener = null
    }

    companion object {
        private const val TAG = "NsdPeerLocator"

        /** Délai de connexion TCP du probe du cache. */
        private const val PROBE_TIMEOUT_MS = 1500

        /** Délai borné de discovery mDNS quand le cache est absent/périmé. */
        private const val DISCOVERY_TIMEOUT_MS = 10_000L

        /**
         * This is the same literal that NsdReceiverAdvertiser registers, so the two values must
         * stay equal.
         */
        const val SERVICE_TYPE = "_altalin._tcp"
    }
}
