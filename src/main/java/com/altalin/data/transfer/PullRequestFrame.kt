package com.altalin.data.transfer

/**
 * Sends + receives a pull-request over an already-open [MediaFramedLink]. Wire shape:
 *   B → A: 0x08 ‖ seal(albumSyncKey, box = B←A)
 *   A → B: 0x06 ‖ seal(CONFIRM_MAGIC, box = A←B)
 */
object PullRequestFrame {

    /**
     * @return true iff the peer confirmed and decrypted the request.
     */
    suspend fun exchange(
        link: MediaFramedLink,
        sealer: CryptoBoxSealer,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        albumSyncKey: String,
    ): Boolean {
        // The key is sent as UTF-8 bytes, so the receiver must decode it as UTF-8.
        val payload = sealer.seal(
            plaintext = albumSyncKey.toByteArray(Charsets.UTF_8),
            recipientPublic = peerPublicKey,
            senderPrivate = selfPrivateKey,
        )
        // 8 = pull-request frame type
        link.send(byteArrayOf(FrameType.PULL_REQUEST) + payload)

        // An empty or wrongly typed reply returns false before any decryption is attempted.
        val resp = link.receive() ?: return false
        // 6 = pull-confirm frame type
        if (resp.isEmpty() || resp[0] != FrameType.ACK) return false

        // Byte 0 is the frame type, so only the rest is the sealed blob.
        val opened = sealer.open(
            sealed = resp.copyOfRange(1, resp.size),
            senderPublic = peerPublicKey,
            recipientPrivate = selfPrivateKey,
        )
        return opened.contentEquals(TransferBytes.CONFIRM_MAGIC)
    }
}
