package com.altalin.data.transfer

import com.altalin.diagnostics.DiagnosticsLog
import java.util.concurrent.CancellationException
import javax.inject.Inject

/**
 * Runs the pull handshake on a media link: one hello/confirm exchange, followed by one
 * sealed pull request per album.
 */
class MediaPullSession @Inject constructor(
    private val sealer: CryptoBoxSealer,
) {

    /**
     * Runs the pull handshake for a single album on [link]. Returns `true` only when the
     * hello is confirmed and the pull request succeeds; any exception other than
     * cancellation is passed to [logWarn] and yields `false`.
     */
    suspend fun requestAlbum(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        albumSyncKey: String,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): Boolean = try {
        if (!hello(link, selfPublicKey, selfPrivateKey, peerPublicKey)) {
            false
        } else {
            pullRequest(link, selfPrivateKey, peerPublicKey, albumSyncKey)
        }
    } catch (e: CancellationException) {
        // Cancellation must reach the caller instead of turning into `false`; it is an
        // `Exception`, so the catch below would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        logWarn("requestAlbum wire session threw", e)
        false
    }

    /**
     * Runs one hello/confirm handshake on [link], then pulls every album in [albumSyncKeys]
     * behind it. Returns `album syncKey → result` for every requested key; an album that was
     * not pulled (failed hello, or an exception that ended the session) maps to `false`.
     */
    suspend fun requestAlbums(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        albumSyncKeys: List<String>,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): Map<String, Boolean> {
        // An empty list sends no frames at all, not even the hello.
        if (albumSyncKeys.isEmpty()) return emptyMap()
        val results = LinkedHashMap<String, Boolean>()
        try {
            if (!hello(link, selfPublicKey, selfPrivateKey, peerPublicKey)) {
                return albumSyncKeys.associateWith { false }
            }
            // Every album reuses the single hello. An exception in one pull ends the loop, so
            // later albums are never requested.
            for (albumSyncKey in albumSyncKeys) {
                results[albumSyncKey] = pullRequest(
                    link,
                    selfPrivateKey,
                    peerPublicKey,
                    albumSyncKey,
                )
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in `requestAlbum`, so cancelling the caller is not
            // reported as failed albums.
            throw e
        } catch (e: Exception) {
            logWarn("requestAlbums wire session threw", e)
        }
        // Albums pulled before an exception keep their results, and the rest map to `false`.
        // Duplicate keys collapse to one entry.
        return albumSyncKeys.associateWith { results[it] ?: false }
    }

    private suspend fun hello(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
    ): Boolean {
        // Frame type 1 carries our public key; the reply must be a type 2 frame.
        link.send(byteArrayOf(FrameType.HELLO) + selfPublicKey)
        val helloAck = link.receive() ?: return false
        // The empty check guards the `[0]` read. For a reply `[2, a, b]`, only `[a, b]` is opened.
        if (helloAck.isEmpty() || helloAck[0] != FrameType.HELLO_ACK) return false
        val magic = sealer.open(
            helloAck.copyOfRange(1, helloAck.size),
            peerPublicKey,
            selfPrivateKey,
        )
        return magic.contentEquals(TransferBytes.CONFIRM_MAGIC)
    }

    private suspend fun pullRequest(
        link: MediaFramedLink,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        albumSyncKey: String,
    ): Boolean = PullRequestFrame.exchange(link, sealer, selfPrivateKey, peerPublicKey, albumSyncKey)

    private companion object {
        const val TAG = "AltaLinSync"
        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit = { m, t -> DiagnosticsLog.w(TAG, m, t) }
    }
}
