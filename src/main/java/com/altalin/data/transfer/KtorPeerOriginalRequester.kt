package com.altalin.data.transfer

import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.entity.Peer
import com.altalin.domain.transfer.ChannelOpener
import java.util.Base64
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [PeerOriginalRequester] que abre un canal (LAN primero, relay después) al
 * fingerprint del peer y suelta un [MediaFramedLink] en [MediaOriginalRequestSession].
 * Si un opener no logra abrir canal, cae al siguiente sin romper; devuelve false si
 * ninguna ruta confirma la petición.
 */
@Singleton
class KtorPeerOriginalRequester @Inject constructor(
    @Named("lan") private val lanOpener: ChannelOpener,
    @Named("relay") private val relayOpener: ChannelOpener,
    private val identity: IdentityKeyManager,
    private val session: MediaOriginalRequestSession,
) : PeerOriginalRequester {

    /**
     * Tries LAN first, then relay. A route that opens but gets a false reply still falls through,
     * so the same request can be sent twice. An exception from the session or the key decode
     * escapes without trying the next route.
     */
    override suspend fun requestFrom(peer: Peer, originalContentHash: String): Boolean =
        withContext(Dispatchers.IO) {
            // A peer without fingerprint or public key returns false without opening any channel.
            val fingerprint = peer.publicKeyFingerprint ?: return@withContext false
            val peerPublicKey = peer.publicKey ?: return@withContext false
            for (opener in listOf(lanOpener, relayOpener)) {
                // A null channel means this route is unavailable; move on to the next opener.
                val channel = opener.open(fingerprint) ?: continue
                val link = MediaFramedLink(channel)
                val reply = try {
                    session.requestOriginal(
                        link = link,
                        selfPublicKey = identity.publicKey(),
                        selfPrivateKey = identity.privateKey(),
                        peerPublicKey = Base64.getUrlDecoder().decode(peerPublicKey),
                        originalContentHash = originalContentHash,
                    )
                } finally {
                    // El cierre del enlace nunca debe tapar el resultado ni el error original.
                    runCatching { link.close() }
                }
                if (reply) return@withContext true
            }
            // Ninguna ruta confirmó la petición.
            false
        }

    /**
     * An empty hash list returns an empty map without opening any channel. Otherwise every
     * requested hash appears in the result.
     */
    override suspend fun requestFrom(
        peer: Peer,
        originalContentHashes: List<String>,
    ): Map<String, Boolean> = withContext(Dispatchers.IO) {
        if (originalContentHashes.isEmpty()) return@withContext emptyMap()
        val fingerprint = peer.publicKeyFingerprint
            ?: return@withContext originalContentHashes.associateWith { false }
        val peerPublicKey = peer.publicKey
            ?: return@withContext originalContentHashes.associateWith { false }
        // A route whose results are all false is dropped, even if it answered. Only its all-false
        // map is lost.
        for (opener in listOf(lanOpener, relayOpener)) {
            val channel = opener.open(fingerprint) ?: continue
            val link = MediaFramedLink(channel)
            val results = try {
                session.requestOriginals(
                    link = link,
                    selfPublicKey = identity.publicKey(),
                    selfPrivateKey = identity.privateKey(),
                    peerPublicKey = Base64.getUrlDecoder().decode(peerPublicKey),
                    originalContentHashes = originalContentHashes,
                )
            } finally {
                // El cierre del enlace nunca debe tapar el resultado ni el error original.
                runCatching { link.close() }
            }
            // Basta con que el peer confirme un hash para quedarse con esta ruta.
            if (results.values.any { it }) return@withContext results
        }
        // Ninguna ruta confirmó ningún hash.
        originalContentHashes.associateWith { false }
    }
}
