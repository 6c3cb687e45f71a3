package com.altalin.data.transfer

import com.goterl.lazysodium.LazySodium
import javax.inject.Inject

/**
 * libsodium crypto_box with the wire format nonce || box: the peer's
 * public key and this device's private key.
 */
class CryptoBoxSealer @Inject constructor(
    private val sodium: LazySodium
) {

    fun seal(plaintext: ByteArray, recipientPublic: ByteArray, senderPrivate: ByteArray): ByteArray {
        // crypto_box uses a 24-byte nonce. A fresh random nonce on every seal keeps a key pair
        // from reusing one.
        val nonce = sodium.randomBytesBuf(24)
        // crypto_box_easy output is the plaintext plus a 16-byte MAC.
        val box = ByteArray(plaintext.size + 16)
        if (!sodium.cryptoBoxEasy(box, plaintext, plaintext.size.toLong(), nonce, recipientPublic, senderPrivate)) {
            throw MediaTransferException("Encryption failed")
        }
        return nonce + box
    }

    fun open(sealed: ByteArray, senderPublic: ByteArray, recipientPrivate: ByteArray): ByteArray {
        // Anything shorter cannot hold a nonce and a MAC, and box.size - 16 below would go
        // negative.
        if (sealed.size < 24 + 16) throw MediaTransferException("Sealed frame too short")
        val nonce = sealed.copyOfRange(0, 24)
        val box = sealed.copyOfRange(24, sealed.size)
        val plaintext = ByteArray(box.size - 16)
        // A wrong key or any bit-flip fails authentication.
        val ok = sodium.cryptoBoxOpenEasy(plaintext, box, box.size.toLong(), nonce, senderPublic, recipientPrivate)
        if (!ok) throw MediaTransferException("Authentication failed")
        return plaintext
    }
}
