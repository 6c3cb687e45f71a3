package com.altalin.crypto

import java.security.MessageDigest
import java.util.Base64

/**
 * Human-comparable fingerprint of a public identity key.
 * SHA-256 of the raw key, rendered as unpadded base64url.
 */
object Fingerprint {
    /**
     * The 32-byte digest encodes to 43 characters. The same key always yields the same string.
     */
    fun of(publicKey: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }
}
