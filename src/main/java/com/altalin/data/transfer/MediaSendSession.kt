package com.altalin.data.transfer

import com.altalin.crypto.Fingerprint
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.repository.KnownPeerInfoCodec
import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.sync.SyncTrigger
import com.altalin.domain.transfer.GroupRosterPayload
import com.altalin.domain.transfer.OutgoingTransfer
import com.altalin.domain.transfer.SendOutcome
import com.altalin.domain.transfer.TransferManifest

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Sender side of a media transfer session over an already open [MediaFramedLink].
 *
 * Session handshake:
 *   1. HELLO -> HELLO_ACK confirmation
 *   2. (best-effort, non-fatal) PEER_GOSSIP exchange — runs once per connection regardless
 *      of how many assets follow.
 *   3a. (best-effort, non-fatal) GROUP_ROSTER (0x0C) exchange.
 *   3. (best-effort, non-fatal) ALBUM_CATALOG (0x0B) exchange — sends our own catalog,
 *      receives theirs, applies renames locally and requests the albums we don't have.
 *
 * Then, for each transfer in [sendBatch]:
 *   4. manifest -> resume index -> sealed chunks -> per-asset ACK/NACK.
 *
 * All payload frames are wrapped in their own CryptoBox seal.
 */
class MediaSendSession @Inject constructor(
    private val sealer: CryptoBoxSealer,
    private val assetSource: AssetSource,
    private val pairingRepository: PairingRepository,
    private val syncTrigger: SyncTrigger,
    private val albumCatalogProvider: AlbumCatalogProvider,
    private val albumCatalogReconciler: AlbumCatalogReconciler,
    private val peerLookup: PeerLookup,
    private val groupRosterProvider: GroupRosterProvider,
    private val groupRosterReconciler: GroupRosterReconciler,
) {
    suspend fun send(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        transfer: OutgoingTransfer,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): SendOutcome {
        val results = sendBatch(
            link = link,
            selfPublicKey = selfPublicKey,
            selfPrivateKey = selfPrivateKey,
            peerPublicKey = peerPublicKey,
            transfers = listOf(transfer),
            logInfo = logInfo,
            logWarn = logWarn,
        )
        // Present whenever sendBatch returns, because every transferId in the list is given an
        // outcome.
        return results.getValue(transfer.transferId)
    }

    /**
     * Batch entry point. Performs a single HELLO/HELLO_ACK handshake plus a single
     * PEER_GOSSIP exchange, then sends [transfers] one at a time over the resulting encrypted
     * channel.
     *
     * Per-asset outcomes: a declined asset or a transfer whose own ACK comes back as NACK yields
     * [SendOutcome.Declined]/[SendOutcome.Failed] for ONLY that transferId — the batch continues
     * with the next asset. A rejected HELLO fails every transfer. A transport failure
     * mid-batch ends the batch: that transferId gets a retryable [SendOutcome.Failed], and all
     * remaining transfers are reported [SendOutcome.Failed] (retryable) too.
     */
    suspend fun sendBatch(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        transfers: List<OutgoingTransfer>,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): Map<Long, SendOutcome> {
        // With nothing to send, no HELLO or exchange frames go out at all.
        if (transfers.isEmpty()) return emptyMap()
        val fp = Fingerprint.of(peerPublicKey)
        try {
            when (val handshake = performHandshakeAndGossip(
                link, selfPublicKey, selfPrivateKey, peerPublicKey, logInfo, logWarn
            )) {
                is HandshakeResult.TransportFailure ->
                    return transportFailureAll(transfers, handshake.reason)
                is HandshakeResult.Rejected ->
                    return transfers.associate { it.transferId to SendOutcome.Failed(handshake.reason) }
                HandshakeResult.Success -> Unit
            }

            val results = mutableMapOf<Long, SendOutcome>()
            for ((index, transfer) in transfers.withIndex()) {
                logInfo(
                    "Sending asset ${index + 1}/${transfers.size} (transfer ${transfer.transferId}) to fp=$fp"
                )
                val outcome = sendOneAsset(
                    link, peerPublicKey, selfPrivateKey, transfer, logWarn
                )
                logInfo("Asset transfer ${transfer.transferId} to fp=$fp resolved: $outcome")
                results[transfer.transferId] = outcome
                // Only a transport-level failure leaves the shared stream in an unknown state;
                // a structured NACK/Declined is recoverable and the next asset can still be offered.
                if (outcome is SendOutcome.Failed && outcome.transportError) break
            }
            // Transfers never attempted because of an earlier break are still given an outcome.
            // This is what lets send() call getValue without a missing key.
            for (transfer in transfers) {
                if (transfer.transferId !in results) {
                    results[transfer.transferId] =
                        SendOutcome.Failed("Connection lost earlier in batch", transportError = true)
                }
            }
            return results
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being turned into Failed
            // outcomes.
            throw e
        } catch (e: Exception) {
            logWarn("Wire session with fp=$fp threw", e)
            // Anything thrown after the handshake reports every transfer as a retryable transport
            // failure. Outcomes already collected for earlier assets are replaced.
            return transportFailureAll(transfers, e.message ?: "Transfer failed")
        }
    }

    /**
     * Connection-only session: runs the same handshake and best-effort exchanges as
     * [sendBatch], but sends no transfers.
     *
     * Returns true only if the handshake succeeded; failures of the best-effort exchanges are
     * logged and not reflected here.
     */
    suspend fun gossipOnly(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): Boolean {
        // Both a rejection and a transport failure of the handshake return false.
        return try {
            performHandshakeAndGossip(
                link, selfPublicKey, selfPrivateKey, peerPublicKey, logInfo, logWarn
            ) is HandshakeResult.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logWarn("Gossip-only session with fp=${Fingerprint.of(peerPublicKey)} threw", e)
            false
        }
    }

    /**
     * Rejected and TransportFailure are kept apart so sendBatch can mark only transport failures
     * as retryable.
     */
    private sealed interface HandshakeResult {
        data object Success : HandshakeResult
        data class Rejected(val reason: String) : HandshakeResult
        data class TransportFailure(val reason: String) : HandshakeResult
    }

    /**
     * HELLO -> HELLO_ACK (confirmation check) -> best-effort PEER_GOSSIP, GROUP_ROSTER and
     * ALBUM_CATALOG exchanges. Shared by [sendBatch] (which continues to offer transfers after
     * this) and [gossipOnly] (which stops here).
     */
    private suspend fun performHandshakeAndGossip(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        logInfo: (String) -> Unit,
        logWarn: (String, Throwable?) -> Unit,
    ): HandshakeResult {
        val fp = Fingerprint.of(peerPublicKey)

        // 0x01: HELLO
        link.send(byteArrayOf(FrameType.HELLO) + selfPublicKey)
        logInfo("HELLO sent to fp=$fp, awaiting HELLO_ACK")
        // Only the timeout is caught here. Other exceptions from receive propagate to the caller's
        // catch.
        val helloAck = try {
            withTimeout(HELLO_ACK_TIMEOUT_MS) {
                link.receive() ?: throw MediaTransferException("Link closed")
            }
        } catch (e: TimeoutCancellationException) {
            logWarn("HELLO_ACK wait timed out after ${HELLO_ACK_TIMEOUT_MS}ms for fp=$fp", null)
            return HandshakeResult.TransportFailure("HELLO_ACK timed out")
        }
        if (helloAck.isEmpty()) {
            logWarn("Empty HELLO_ACK from fp=$fp", null)
            return HandshakeResult.TransportFailure("Empty HELLO_ACK")
        }
        // Frame 7 is a refusal and frame 2 is HELLO_ACK. Any other type means the peer is
        // off-protocol.
        when (helloAck[0]) {
            FrameType.NACK -> {
                logWarn("HELLO rejected by fp=$fp", null)
                return HandshakeResult.Rejected("Peer rejected connection")
            }
            FrameType.HELLO_ACK -> Unit
            else -> {
                logWarn("Unexpected reply to HELLO from fp=$fp: frame ${helloAck[0].toInt()}", null)
                return HandshakeResult.TransportFailure("Unexpected reply ${helloAck[0].toInt()}")
            }
        }
        // The type byte is stripped before opening. The ACK only opens if it was sealed for our
        // private key and the peer's public key.
        val ackMagic = sealer.open(helloAck.copyOfRange(1, helloAck.size), peerPublicKey, selfPrivateKey)
        // The confirmation must match CONFIRM_MAGIC exactly. Anything else ends the handshake as a
        // transport failure, not a rejection.
        if (!ackMagic.contentEquals(TransferBytes.CONFIRM_MAGIC)) {
            logWarn("Bad HELLO_ACK confirmation from fp=$fp", null)
            return HandshakeResult.TransportFailure("Bad HELLO_ACK confirmation")
        }
        logInfo("HELLO_ACK confirmed from fp=$fp")

        // Peer gossip exchange (best-effort): we send our knownPeers plus our own SelfProfile
        // first, then read the peer's reply. Failures here are non-fatal.
        runCatching {
            // The peer itself is excluded so it isn't introduced to itself.
            val ourPeers = pairingRepository.knownPeersForIntroduction(recipientFingerprint = fp)
            val selfProfile = pairingRepository.selfProfile()
            val plain = KnownPeerInfoCodec.encode(ourPeers, selfProfile)
            link.send(byteArrayOf(FrameType.PEER_GOSSIP) + sealer.seal(plain, peerPublicKey, selfPrivateKey))
            val reply = link.receive() ?: throw MediaTransferException("Link closed")
            // A reply that isn't frame 10 is still consumed from the stream and then ignored.
            if (reply.isNotEmpty() && reply[0] == FrameType.PEER_GOSSIP) {
                val clear = sealer.open(reply.copyOfRange(1, reply.size), peerPublicKey, selfPrivateKey)
                val theirPeers = KnownPeerInfoCodec.decode(clear)
                val theirProfile = KnownPeerInfoCodec.decodeSelfProfile(clear)
                if (theirProfile != null) {
                    val changed = pairingRepository.applyPeerProfile(fp, theirProfile)
                    if (changed) logInfo("Applied updated profile from fp=$fp")
                }
                val added = pairingRepository.introducePeers(theirPeers, fp)
                // A sync is requested only when the introduction added at least one new peer.
                if (added > 0) syncTrigger.requestSync()
            }
        }.onFailure {
            if (it is CancellationException && it !is TimeoutCancellationException) throw it
            logWarn("PEER_GOSSIP with fp=$fp failed (non-fatal)", it)
        }

        // Group roster exchange (best-effort, non-fatal): a failure here must never prevent
        // any subsequent transfer from succeeding.
        runCatching {
            // Runs only after gossip, whether gossip succeeded or not, so the frame order stays
            // HELLO, gossip, roster, catalog.
            exchangeGroupRoster(link, selfPrivateKey, peerPublicKey, fp)
        }.onFailure {
            if (it is CancellationException && it !is TimeoutCancellationException) throw it
            logWarn("GROUP_ROSTER with fp=$fp failed (non-fatal)", it)
        }

        // Album catalog exchange (best-effort, non-fatal): sends our own catalog first, reads
        // theirs, then requests each album we don't have yet.
        runCatching {
            exchangeAlbumCatalog(link, selfPrivateKey, peerPublicKey, fp, logInfo)
        }.onFailure {
            if (it is CancellationException && it !is TimeoutCancellationException) throw it
            logWarn("ALBUM_CATALOG with fp=$fp failed (non-fatal)", it)
        }

        return HandshakeResult.Success
    }

    /**
     * ALBUM_CATALOG exchange: offers our local catalog for this peer, applies the renames in
     * the peer's catalog and sends a pull request for each album we can pull, stopping at the
     * first request that isn't acknowledged.
     */
    private suspend fun exchangeAlbumCatalog(
        link: MediaFramedLink,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        fp: String,
        logInfo: (String) -> Unit,
    ) {
        val peerId = peerLookup.byFingerprint(fp)?.peerId
        // An unknown peer still gets a catalog frame, an empty one, so our side of the exchange
        // always sends exactly one frame.
        val ourCatalog = peerId?.let { albumCatalogProvider.localCatalog(it) } ?: emptyList()
        val plain = AlbumCatalogCodec.encode(ourCatalog)
        link.send(byteArrayOf(FrameType.ALBUM_CATALOG) + sealer.seal(plain, peerPublicKey, selfPrivateKey))

        // A timeout here throws out of this function and is logged by the caller's runCatching. It
        // is not treated as a handshake failure.
        val reply = withTimeout(ALBUM_CATALOG_TIMEOUT_MS) { link.receive() } ?: throw MediaTransferException("Link closed")
        // A reply of the wrong type ends the exchange without applying anything.
        if (reply.isEmpty() || reply[0] != FrameType.ALBUM_CATALOG) return
        val clear = sealer.open(reply.copyOfRange(1, reply.size), peerPublicKey, selfPrivateKey)
        val theirCatalog = AlbumCatalogCodec.decode(clear)
        // Renames are applied before selecting what to pull.
        albumCatalogReconciler.applyRenames(theirCatalog)
        val toPull = albumCatalogReconciler.selectPullable(theirCatalog)
        if (toPull.isEmpty()) return

        logInfo(
            "ALBUM_CATALOG from fp=$fp offered ${theirCatalog.size} album(s); " +
                "pulling ${toPull.size} we don't have"
        )
        for (albumSyncKey in toPull) {
            // The timeout covers both the request and its ACK. On expiry, the remaining pulls are
            // abandoned along with the rest of the exchange.
            val acked = withTimeout(ALBUM_CATALOG_TIMEOUT_MS) {
                // True only when the peer answers ACK with the sealed confirmation. An empty frame
                // counts as not acknowledged.
                PullRequestFrame.exchange(link, sealer, selfPrivateKey, peerPublicKey, albumSyncKey)
            }
            // Pull requests stop at the first one not acknowledged; later albums are not
            // requested.
            if (!acked) {
                logInfo("Catalog-driven PULL_REQUEST for $albumSyncKey to fp=$fp was not ACKed; stopping")
                return
            }
        }
    }

    /**
     * GROUP_ROSTER exchange: sends our local roster for this peer (an empty one if the peer is
     * unknown), then hands the peer's roster to [groupRosterReconciler].
     */
    private suspend fun exchangeGroupRoster(
        link: MediaFramedLink,
        selfPrivateKey: ByteArray,
        peerPublicKey: ByteArray,
        fp: String,
    ) {
        val peerId = peerLookup.byFingerprint(fp)?.peerId
        // An unknown peer still receives an empty roster frame.
        val ourRoster = peerId?.let { groupRosterProvider.localRoster(it) } ?: GroupRosterPayload()
        link.send(byteArrayOf(FrameType.GROUP_ROSTER) + sealer.seal(GroupRosterCodec.encode(ourRoster), peerPublicKey, selfPrivateKey))

        val reply = withTimeout(GROUP_ROSTER_TIMEOUT_MS) { link.receive() } ?: throw MediaTransferException("Link closed")
        if (reply.isEmpty() || reply[0] != FrameType.GROUP_ROSTER) return
        val theirRoster = GroupRosterCodec.decode(
            sealer.open(reply.copyOfRange(1, reply.size), peerPublicKey, selfPrivateKey)
        )
        // The fingerprint tells the reconciler which peer supplied the roster.
        groupRosterReconciler.applyRoster(theirRoster, fp)
    }

    private fun transportFailureAll(transfers: List<OutgoingTransfer>, reason: String): Map<Long, SendOutcome> =
        transfers.associate { it.transferId to SendOutcome.Failed(reason, transportError = true) }

    /**
     * Offers one asset over an already-handshaken [link]: manifest -> resume index -> sealed
     * chunks -> per-asset ACK/NACK. Apart from cancellation, every failure mode returns an outcome.
     */
    private suspend fun sendOneAsset(
        link: MediaFramedLink,
        peerPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        transfer: OutgoingTransfer,
        logWarn: (String, Throwable?) -> Unit,
    ): SendOutcome {
        val input = try {
            assetSource.open(transfer.contentUri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logWarn("sendOneAsset for transfer ${transfer.transferId} could not open local asset ${transfer.contentUri}", e)
            // Nothing has been sent for this asset yet, so an open failure isn't a transport error
            // and the batch continues.
            return SendOutcome.Failed(e.message ?: "Unable to open local asset", transportError = false)
        }
        return try {
            input.use {
                // The chunk size is fixed on the sender and carried in the manifest along with
                // chunkCount.
                val chunkSize = TransferSizes.CHUNK_PLAINTEXT
                val chunkCount = TransferBytes.chunkCount(transfer.sizeBytes, chunkSize)
                val manifest = TransferManifest(
                    transferId = transfer.transferId,
                    albumSyncKey = transfer.albumSyncKey,
                    albumName = transfer.albumName,
                    displayName = transfer.displayName,
                    mimeType = transfer.mimeType,
                    sizeBytes = transfer.sizeBytes,
                    contentHash = transfer.contentHash,
                    chunkSize = chunkSize,
                    chunkCount = chunkCount,
                    dateTakenUtcMillis = transfer.dateTakenUtcMillis,
                    width = transfer.width,
                    height = transfer.height,
                    durationMs = transfer.durationMs,
                    assetKind = transfer.assetKind,
                    originalContentHash = transfer.originalContentHash,
                    groupSyncKey = transfer.groupSyncKey,
                    groupName = transfer.groupName,
                )
                link.send(byteArrayOf(FrameType.MANIFEST) + sealer.seal(TransferManifestCodec.encode(manifest), peerPublicKey, selfPrivateKey))

                val decision = link.receive() ?: throw MediaTransferException("Link closed")
                // 0x07: NACK
                if (decision.isNotEmpty() && decision[0] == FrameType.NACK) {
                    // A NACK before RESUME_FROM means no chunks were streamed. nackOutcome never
                    // sets transportError, so the batch goes on to the next asset.
                    return@use nackOutcome(decision, transfer)
                }
                // 0x04: RESUME_FROM
                if (decision.isEmpty() || decision[0] != FrameType.RESUME_FROM) {
                    // Any other reply leaves the stream position unknown, so this is a transport
                    // error and ends the batch.
                    return@use SendOutcome.Failed("Expected RESUME_FROM", transportError = true)
                }
                // The peer's resume index is clamped to 0..chunkCount, so a negative value
                // restarts from chunk 0 and an oversized one sends no chunks and goes straight to
                // waiting for the verdict.
                val resumeIndex = TransferBytes.bytesToInt(
                    sealer.open(decision.copyOfRange(1, decision.size), peerPublicKey, selfPrivateKey), 0
                ).coerceIn(0, chunkCount)

                if (resumeIndex > 0) {
                    // Bytes before the resume point are skipped in one call, multiplied as Long so
                    // large indexes don't overflow Int; resume index 3 skips 3 * 65536 = 196608
                    // bytes.
                    TransferBytes.skipFully(input, resumeIndex.toLong() * chunkSize)
                }

                val chunk = ByteArray(chunkSize)
                for (index in resumeIndex until chunkCount) {
                    val offset = index.toLong() * chunkSize
                    val remaining = transfer.sizeBytes - offset
                    // Only the last chunk is short: with sizeBytes 150000, index 2 starts at
                    // offset 131072 and reads 18928 bytes.
                    val toRead = minOf(chunk.size.toLong(), remaining).toInt()
                    val read = TransferBytes.readFully(input, chunk, toRead)
                    // Full chunks reuse the shared buffer. A short read is copied so the sealed
                    // payload holds exactly the bytes read.
                    val data = if (read == chunk.size) chunk else chunk.copyOf(read)
                    val sealed = sealer.seal(data, peerPublicKey, selfPrivateKey)
                    // CHUNK frame is type 5, then the chunk index, then the sealed bytes. Only the
                    // payload is sealed; the type and index are in the clear.
                    link.send(byteArrayOf(FrameType.CHUNK) + TransferBytes.intToBytes(index) + sealed)
                }

                val verdict = link.receive() ?: throw MediaTransferException("Link closed")
                when {
                    verdict.isEmpty() -> SendOutcome.Failed("Empty ACK", transportError = true)
                    verdict[0] == FrameType.ACK -> {
                        val ack = sealer.open(verdict.copyOfRange(1, verdict.size), peerPublicKey, selfPrivateKey)
                        if (ack.contentEquals(TransferBytes.CONFIRM_MAGIC)) SendOutcome.Acked
                        else SendOutcome.Failed("Bad ACK confirmation", transportError = true)
                    }
                    verdict[0] == FrameType.NACK -> nackOutcome(verdict, transfer)
                    else -> SendOutcome.Failed("Unexpected terminal frame ${verdict[0].toInt()}", transportError = true)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: MediaTransferException) {
            logWarn("sendOneAsset for transfer ${transfer.transferId} threw (framing)", e)
            // Framing and all other exceptions after the manifest is sent count as transport
            // errors, because the stream may be mid-frame.
            SendOutcome.Failed(e.message ?: "Transfer framing error", transportError = true)
        } catch (e: Exception) {
            logWarn("sendOneAsset for transfer ${transfer.transferId} threw", e)
            SendOutcome.Failed(e.message ?: "Transfer failed", transportError = true)
        }
    }

    // NACK code 4 means the peer left the album.
    private fun nackOutcome(frame: ByteArray, transfer: OutgoingTransfer): SendOutcome =
        if (frame.getOrNull(1)?.toInt() == TransferSizes.NACK_CODE_NOT_INTERESTED)
            SendOutcome.Declined("Peer left album ${transfer.albumSyncKey}")
        else
            SendOutcome.Failed("Peer NACK code ${frame.getOrNull(1)?.toInt()}")

    private companion object {
        const val TAG = "AltaLinSync"
        // HELLO_ACK may wait up to 30 s. Each roster or catalog step waits up to 15 s.
        const val HELLO_ACK_TIMEOUT_MS = 30_000L
        const val GROUP_ROSTER_TIMEOUT_MS = 15_000L
        const val ALBUM_CATALOG_TIMEOUT_MS = 15_000L

        val DEFAULT_LOG_INFO: (String) -> Unit = { message -> DiagnosticsLog.i(TAG, message) }
        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit = { message, cause -> DiagnosticsLog.w(TAG, message, cause) }
    }
}
