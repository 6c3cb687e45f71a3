/*
 * Builds and parses invite links whose payload is a version byte, a 32-byte public key, a 16-byte
 * token and then a UTF-8 display name, Base64url-encoded without padding. Both link builders wrap
 * encodePayload and put the payload after a '#' following a fixed prefix. decode takes the text
 * after the first '#', or the whole string if there is none, and does not check the prefix. It
 * rejects a payload that is empty, badly encoded, of the wrong version or shorter than the header.
 */
package com.altalin.pairing

import java.util.Base64

/**
 * Encodes and decodes invite links.
 *
 * Payload bytes: `[ver:u8][hubPubSpki:32][token:16][displayName:UTF-8]`
 */
object InviteLinkCodec {
    const val VERSION = 1
    private const val PUBLIC_KEY_BYTES = 32
    private const val TOKEN_BYTES = 16
    /**
     * 1 + 32 + 16 = 49, so the display name always starts at byte offset 49.
     */
    private const val HEADER_BYTES = 1 + PUBLIC_KEY_BYTES + TOKEN_BYTES

    const val LINK_HOST = "links.example"
    const val LINK_PATH = "/i"
    const val CUSTOM_SCHEME = "altalin"

    /**
     * Links take the form prefix + '#' + payload, and looksLikeInviteUri compares against exactly
     * these two prefixes.
     */
    private const val HTTPS_PREFIX = "https://$LINK_HOST$LINK_PATH"
    private const val CUSTOM_PREFIX = "$CUSTOM_SCHEME://i"

    private val encoder = Base64.getUrlEncoder().withoutPadding()
    /**
     * The Java URL decoder accepts input without padding, so payloads from the unpadded encoder
     * round-trip.
     */
    private val decoder = Base64.getUrlDecoder()

    fun encodePayload(
        publicKey: ByteArray,
        token: ByteArray,
        displayName: String,
    ): String {
        require(publicKey.size == PUBLIC_KEY_BYTES) { "publicKey must be $PUBLIC_KEY_BYTES bytes" }
        require(token.size == TOKEN_BYTES) { "token must be $TOKEN_BYTES bytes" }
        // For example, name "Bob" gives 49 + 3 = 52 bytes, which encode to 70 Base64url
        // characters.
        val header = byteArrayOf(VERSION.toByte()) + publicKey + token
        val name = displayName.toByteArray(Charsets.UTF_8)
        return encoder.encodeToString(header + name)
    }

    fun encodeHttpsLink(
        publicKey: ByteArray,
        token: ByteArray,
        displayName: String,
    ): String {
        val payload = encodePayload(publicKey, token, displayName)
        return "$HTTPS_PREFIX#$payload"
    }

    fun encodeCustomSchemeLink(
        publicKey: ByteArray,
        token: ByteArray,
        displayName: String,
    ): String {
        val payload = encodePayload(publicKey, token, displayName)
        return "$CUSTOM_PREFIX#$payload"
    }

    /**
     * True when the part of [raw] before the fragment is exactly one of the
     * known invite link prefixes (HTTPS or custom scheme).
     */
    fun looksLikeInviteUri(raw: String): Boolean {
        // With no '#', the whole string is compared, so a query string or trailing slash makes the
        // match fail.
        val pre = raw.substringBefore('#')
        return pre == HTTPS_PREFIX || pre == CUSTOM_PREFIX
    }

    /**
     * Decodes a bare Base64url payload or a full `https://…#…` / `altalin://i#…` link.
     */
    @Throws(PairingPayloadException::class)
    fun decode(raw: String): PairingPayload {
        val fragment = if (raw.contains('#')) raw.substringAfter('#') else raw
        if (fragment.isEmpty()) {
            throw PairingPayloadException("Missing invite payload")
        }
        val bytes = try {
            decoder.decode(fragment)
        } catch (e: IllegalArgumentException) {
            throw PairingPayloadException("Bad Base64 in invite payload")
        }
        if (bytes.isEmpty()) {
            throw PairingPayloadException("Empty invite payload")
        }
        // Masking keeps the byte in 0..255, so a high byte is not reported as negative.
        val version = bytes[0].toInt() and 0xFF
        if (version != VERSION) {
            throw PairingPayloadException("Unsupported invite version: $version")
        }
        // The version is checked first, so a short payload with the wrong version reports a
        // version error; exactly 49 bytes gives an empty display name.
        if (bytes.size < HEADER_BYTES) {
            throw PairingPayloadException("Invite payload too short")
        }
        val publicKey = bytes.copyOfRange(1, 1 + PUBLIC_KEY_BYTES)
        val token = bytes.copyOfRange(1 + PUBLIC_KEY_BYTES, HEADER_BYTES)
        val displayName = String(bytes.copyOfRange(HEADER_BYTES, bytes.size), Charsets.UTF_8)
        // Host and port are null because the invite payload carries no address.
        return PairingPayload(
            version = PairingPayloadCodec.VERSION,
            publicKey = publicKey,
            token = token,
            host = null,
            port = null,
            displayName = displayName,
        )
    }
}
