package com.altalin.data.relay

import com.altalin.crypto.IdentityKeyManager
import com.altalin.crypto.SealedBoxOpener

import java.util.Base64

import javax.inject.Inject

/**
 * Performs the relay authentication handshake on an already established, not-yet-authenticated
 * socket using the persistent [IdentityKeyManager] keys: `auth` carries
 * [IdentityKeyManager.publicKey], the `challenge` sealed box is opened with that same key pair, and
 * the recovered nonce is sent back as the auth response.
 */
class RelayAuthenticator @Inject constructor(
    private val identity: IdentityKeyManager,
    private val sealedBoxOpener: SealedBoxOpener,
) {
    /**
     * @param sendText sends one outbound JSON text frame.
     * @param receiveText suspends for the next inbound frame, or `null` if the socket closed
     * before one arrived (treated as an auth failure here).
     * @return `true` once the relay answers with `auth:ok`, `false` on any failure path
     * (missing or undecodable `challenge.sealed_box`, a sealed box that can't be opened,
     * malformed/unexpected reply, or the socket closing before a reply).
     */
    suspend fun authenticate(
        sendText: suspend (String) -> Unit,
        receiveText: suspend () -> String?,
    ): Boolean {
        val pub = identity.publicKey()
        val priv = identity.privateKey()
        // The key goes out as URL-safe, unpadded Base64, but the nonce reply uses standard padded
        // Base64. Changing either encoder changes the wire format the relay must parse.
        sendText(RelayJson.encode(Auth(URL_B64.encodeToString(pub))))
        // A closed socket (null) and an undecodable frame both end the handshake with false.
        val challengeMsg = receiveText()?.let(RelayJson::decodeOrNull) ?: return false
        // A well-formed message of any other type here also fails rather than being skipped.
        val challenge = challengeMsg as? Challenge ?: return false
        // Malformed sealed_box is a handshake failure, never a crash.
        val sealedBox = decodeBase64OrNull(challenge.sealedBox) ?: return false
        // A sealed box that can't be opened yields null and fails the handshake.
        val nonce = sealedBoxOpener.open(sealedBox, pub, priv) ?: return false
        sendText(RelayJson.encode(AuthResponse(STD_B64.encodeToString(nonce))))
        // Only an `AuthOk` reply succeeds. Any other message type, an undecodable reply or a
        // closed socket returns false.
        return (receiveText()?.let(RelayJson::decodeOrNull) ?: return false) is AuthOk
    }

    /**
     * The JDK decoder throws IllegalArgumentException on non-Base64 input, and runCatching turns
     * that into null.
     */
    private fun decodeBase64OrNull(text: String): ByteArray? =
        runCatching { STD_B64_DECODER.decode(text) }.getOrNull()

    private companion object {
        private val URL_B64 = Base64.getUrlEncoder().withoutPadding()
        private val STD_B64 = Base64.getEncoder()
        private val STD_B64_DECODER = Base64.getDecoder()
    }
}
