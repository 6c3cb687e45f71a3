package com.altalin.data.transfer

import com.altalin.diagnostics.DiagnosticsLog
import java.util.concurrent.CancellationException
import javax.inject.Inject

/**
 * Client half of the **on-demand original download**: a full-resolution original is pulled over a
 * framed link from a receiver.
 *
 * It runs a `HELLO`/`CONFIRM` handshake over [MediaFramedLink], then sends a sealed
 * `MEDIA_REQUEST` (`0x09`) for an original by its ["originalContentHash"] and reads whether the
 * receiver answered with a sealed `MEDIA_ACK` (`0x06`) carrying the confirm magic.
 *
 * The handshake authenticates the receiver against the public key the caller supplies; the caller
 * also supplies this side's own key pair.
 *
 * [requestOriginal] pulls a single original; [requestOriginals] pulls several over one link after
 * a single handshake.
 */
class MediaOriginalRequestSession @Inject constructor(
    private val sealer: CryptoBoxSealer,
) {
    /**
     * Requests one original from the receiver listening on [link], authenticating it against
     * [peerPublicKey], sending as [selfPublicKey]/[selfPrivateKey].
     *
     * Returns whether the receiver sent a valid `MEDIA_ACK`. All failures (handshake mismatch,
     * transport error, missing/invalid ack, cancellation aside) resolve to `false` so the caller
     * needs no exception handling. A [CancellationException] is rethrown so structured
     * concurrency holds.
     */
    suspend fun requestOriginal(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        originalContentHash: String,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): Boolean =
        try {
            // If the handshake fails, no MEDIA_REQUEST is sent.
            if (!hello(link, selfPublicKey, selfPrivateKey, peerPublicKey)) {
                false
            } else {
                pullAsset(link, selfPrivateKey, peerPublicKey, originalContentHash)
            }
        } catch (cancellation: CancellationException) {
            // This rethrow must stay ahead of the general catch below, for the same reason.
            throw cancellation
        } catch (failure: Exception) {
            logWarn("requestOriginal wire session threw", failure)
            false
        }

    /**
     * Requests several originals over the **same** link, sending as
     * [selfPublicKey]/[selfPrivateKey] and authenticating the receiver against [peerPublicKey]. A
     * single `HELLO`/`CONFIRM` handshake runs once, then each hash in [originalContentHashes] is
     * sent as its own `MEDIA_REQUEST` and its ack read back in order.
     *
     * Returns a per-hash map (`true` = the receiver answered with a valid `MEDIA_ACK`). If the
     * handshake fails, every hash maps to `false`; after a mid-batch failure, every hash not yet
     * answered maps to `false`. A [CancellationException] is rethrown so structured concurrency
     * holds.
     */
    suspend fun requestOriginals(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        originalContentHashes: List<String>,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): Map<String, Boolean> {
        // An empty batch sends no frames at all, not even the handshake.
        if (originalContentHashes.isEmpty()) return emptyMap()
        // A duplicate hash is requested again and overwrites its earlier entry. The returned map
        // holds each hash once, with its last result.
        val results = LinkedHashMap<String, Boolean>()
        try {
            if (!hello(link, selfPublicKey, selfPrivateKey, peerPublicKey)) {
                // Handshake failed: every asset in the batch is a fallback.
                return originalContentHashes.associateWith { false }
            }
            // Requests run one at a time, and each ack is read before the next send, so replies
            // pair with hashes by order. With hashes [a, b, c], if b's round-trip throws, results
            // holds only a, and c is never sent.
            for (hash in originalContentHashes) {
                results[hash] = pullAsset(link, selfPrivateKey, peerPublicKey, hash)
            }
        } catch (cancellation: CancellationException) {
            // CancellationException is an Exception subclass, so this clause must stay above the
            // general catch. Otherwise cancellation would be logged and swallowed as an ordinary
            // failure.
            throw cancellation
        } catch (failure: Exception) {
            logWarn("requestOriginals wire session threw", failure)
        }
        // Any hash the loop didn't reach (a mid-stream failure) defaults to false.
        return originalContentHashes.associateWith { results[it] ?: false }
    }

    /**
     * Runs the HELLO/CONFIRM handshake: sends `HELLO` (`0x01`) carrying our public key, reads
     * `HELLO_ACK` (`0x02`), and verifies the sealed box opens under [peerPublicKey] to the confirm
     * magic — proving the peer holds the private key matching [peerPublicKey]. Shared by
     * [requestOriginal] and [requestOriginals].
     */
    private suspend fun hello(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
    ): Boolean {
        // The frame is a one-byte tag followed by the raw, unsealed public key.
        link.send(byteArrayOf(FrameType.HELLO) + selfPublicKey)

        val helloAck = link.receive() ?: return false
        // The empty check must come before indexing byte 0, or an empty frame would throw instead
        // of returning false.
        if (helloAck.isEmpty() || helloAck[0] != FrameType.HELLO_ACK) return false
        val opened = sealer.open(
            sealed = helloAck.copyOfRange(1, helloAck.size),
            senderPublic = peerPublicKey,
            recipientPrivate = selfPrivateKey,
        )
        // contentEquals compares bytes, not array identity.
        return opened.contentEquals(TransferBytes.CONFIRM_MAGIC)
    }

    /**
     * One `MEDIA_REQUEST` (`0x09`) → `MEDIA_ACK` (`0x06`) round-trip on an established [link].
     * Returns whether the receiver answered `MEDIA_ACK` with a sealed box that opens under
     * [peerPublicKey] to the confirm magic.
     */
    private suspend fun pullAsset(
        link: MediaFramedLink,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        originalContentHash: String,
    ): Boolean {
        // The frame is a one-byte tag followed by the sealed UTF-8 bytes of the hash.
        link.send(
            byteArrayOf(FrameType.PULL_ASSET)
                + sealer.seal(
                    plaintext = originalContentHash.toByteArray(Charsets.UTF_8),
                    recipientPublic = peerPublicKey,
                    senderPrivate = selfPrivateKey,
                ),
        )

        val ack = link.receive() ?: return false
        // The empty check must come before indexing byte 0, or an empty frame would throw instead
        // of returning false.
        if (ack.isEmpty() || ack[0] != FrameType.ACK) return false
        val ackMagic = sealer.open(
            sealed = ack.copyOfRange(1, ack.size),
            senderPublic = peerPublicKey,
            recipientPrivate = selfPrivateKey,
        )
        return ackMagic.contentEquals(TransferBytes.CONFIRM_MAGIC)
    }

    private companion object {
        const val TAG = "AltaLinSync"

        /** Default warning sink used when the caller does not inject one; routed to [DiagnosticsLog]. */
        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit = { message, cause ->
            DiagnosticsLog.w(TAG, message, cause)
        }
    }
}
