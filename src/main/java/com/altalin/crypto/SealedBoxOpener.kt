package com.altalin.crypto

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.interfaces.Box
import javax.inject.Inject

/**
 * Opens libsodium sealed boxes (`crypto_box_seal`) addressed to a given keypair.
 */
class SealedBoxOpener @Inject constructor(
    private val sodium: LazySodium,
) {
    /**
     * Openable form of the envelope.
     *
     * @param sealed ephemeral public key, ciphertext and MAC as produced by `crypto_box_seal`.
     * @param publicKey The recipient's public key (32 bytes).
     * @param privateKey The recipient's private key (32 bytes).
     * @return plaintext, or `null` if the input is too short or the box does not open.
     */
    fun open(sealed: ByteArray, publicKey: ByteArray, privateKey: ByteArray): ByteArray? {
        // Sealed-box overhead: 32-byte ephemeral public key plus 16-byte MAC.
        val sealOverheadBytes = 48
        // Anything shorter cannot hold the 48-byte overhead, so it is rejected before any
        // allocation.
        if (sealed.size < sealOverheadBytes) return null

        // Example: a 100-byte box yields a 52-byte plaintext, and exactly 48 bytes yields an empty
        // one.
        val messageSize = sealed.size - sealOverheadBytes
        // Relies on the provided LazySodium implementing Box.Native.
        val box = (sodium as Box.Native)
        val message = ByteArray(messageSize)
        // Returns false when authentication fails or the keypair is not the recipient's. In that
        // case the buffer is not returned.
        val ok = box.cryptoBoxSealOpen(
            message,
            sealed,
            sealed.size.toLong(),
            publicKey,
            privateKey,
        )
        return if (ok) message else null
    }
}
