package com.altalin.data.transfer

import com.altalin.crypto.Fingerprint
import com.altalin.data.media.ThumbnailStore
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.repository.KnownPeerInfoCodec
import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.sync.SyncTrigger
import com.altalin.domain.transfer.AssetKind
import com.altalin.domain.transfer.GroupRosterPayload
import java.io.FileNotFoundException
import javax.inject.Inject

/**
 * Receive side of the media-transfer protocol.
 *
 * Handles one accepted link: the HELLO handshake, the optional PEER_GOSSIP, GROUP_ROSTER and
 * ALBUM_CATALOG exchanges, then one OR MORE requests, until the sender closes the connection
 * (sending no further frame). For a `PUSH`, the [AlbumInterestFilter] gate decides whether the
 * asset is accepted.
 */
class MediaReceiveSession @Inject constructor(
    private val sealer: CryptoBoxSealer,
    private val peerLookup: PeerLookup,
    private val stagingFactory: StagingFactory,
    private val mediaStoreWriter: MediaStoreWriter,
    private val indexer: ReceivedMediaIndexer,
    private val pullRequestHandler: PullRequestHandler,
    private val thumbnailStore: ThumbnailStore,
    private val originalRequestHandler: OriginalRequestHandler,
    private val pairingRepository: PairingRepository,
    private val syncTrigger: SyncTrigger,
    private val albumInterestFilter: AlbumInterestFilter,
    /** Tracks the receives currently in progress. */
    private val incomingReceiveTracker: IncomingReceiveTracker,
    /** The local catalog source for the ALBUM_CATALOG exchange (see [AlbumCatalogProvider]). */
    private val albumCatalogProvider: AlbumCatalogProvider,
    /** Applies the peer's album catalog renames. */
    private val albumCatalogReconciler: AlbumCatalogReconciler,
    /** The local group-roster source for the GROUP_ROSTER exchange (see [GroupRosterProvider]). */
    private val groupRosterProvider: GroupRosterProvider,
    /** Applies the peer's group roster. */
    private val groupRosterReconciler: GroupRosterReconciler,
) {
    /**
     * Receives every request on one accepted link, returning one [ReceiveOutcome] per handled
     * request, then ends. Requests are handled sequentially (one sender, one conversation at a time).
     * A `Rejected` outcome (bad handshake / protocol violation) ends the conversation immediately.
     * A `Refused` outcome (policy mismatch) is per-request: the loop continues, so subsequent
     * requests on the same connection are still served.
     */
    suspend fun handle(
        link: MediaFramedLink,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        // Diagnostics logging hooks; by default they write to [DiagnosticsLog].
        logInfo: (String) -> Unit = { DiagnosticsLog.i(TAG, it) },
        logWarn: (String, Throwable?) -> Unit = { m, t -> DiagnosticsLog.w(TAG, m, t) },
        logError: (String, Throwable) -> Unit = { m, t -> DiagnosticsLog.e(TAG, m, t) },
    ): List<ReceiveOutcome> {
        val outcomes = mutableListOf<ReceiveOutcome>()
        try {
            // A link closed before HELLO yields no outcome at all, not a Rejected one.
            val hello = link.receive() ?: return emptyList()
            if (hello.isEmpty() || hello[0] != FrameType.HELLO) {
                logWarn("Rejected inbound connection: expected HELLO, got ${hello.size} byte(s)", null)
                return listOf(ReceiveOutcome.Rejected("Expected HELLO"))
            }
            // Every byte after the tag is taken as the key. The check below rejects anything that
            // isn't the stored key.
            val peerPublicKey = hello.copyOfRange(1, hello.size)
            val peerFingerprint = Fingerprint.of(peerPublicKey)
            logInfo("HELLO received from fp=$peerFingerprint")
            val knownPeer = peerLookup.byFingerprint(peerFingerprint)
            // The fingerprint only selects the stored peer. The full public key must also match
            // byte for byte.
            if (knownPeer == null || !knownPeer.publicKey.contentEquals(peerPublicKey)) {
                logWarn("Rejected HELLO from fp=$peerFingerprint: unknown peer or public-key mismatch (peer=${knownPeer != null})", null)
                nack(link, TransferSizes.NACK_CODE_UNKNOWN_PEER)
                return listOf(ReceiveOutcome.Rejected("Unknown peer"))
            }
            link.send(byteArrayOf(FrameType.HELLO_ACK) + sealer.seal(TransferBytes.CONFIRM_MAGIC, peerPublicKey, selfPrivateKey))
            logInfo("HELLO_ACK sent to fp=$peerFingerprint")

            // A link closed right after the handshake likewise yields an empty list.
            var firstRequest: ByteArray? = link.receive() ?: return emptyList()

            // One-shot PEER_GOSSIP exchange, before the request loop: if the sender volunteers its
            // own gossip frame, process it, then always reply with this device's own gossip.
            // Consumed here, before the loop below ever sees it (it is not a request and has no
            // outcome). Failures on either side are non-fatal.
            if (firstRequest != null && firstRequest.isNotEmpty() && firstRequest[0] == FrameType.PEER_GOSSIP) {
                runCatching {
                    val theirGossipPlain = sealer.open(firstRequest.copyOfRange(1, firstRequest.size), peerPublicKey, selfPrivateKey)
                    val theirPeers = KnownPeerInfoCodec.decode(theirGossipPlain)
                    val added = pairingRepository.introducePeers(theirPeers, peerFingerprint)
                    // A sync is requested only when at least one new peer was added.
                    if (added > 0) syncTrigger.requestSync()
                    // A payload without a profile section decodes to null, and this block is skipped.
                    KnownPeerInfoCodec.decodeSelfProfile(theirGossipPlain)?.let { theirProfile ->
                        val applied = pairingRepository.applyPeerProfile(peerFingerprint, theirProfile)
                        if (applied) logInfo("Applied updated profile from fp=$peerFingerprint")
                    }
                }.onFailure { logWarn("PEER_GOSSIP (incoming) from fp=$peerFingerprint failed (non-fatal)", it) }
                // The reply is sent even when the incoming gossip failed to decode or apply.
                runCatching {
                    val ourKnownPeers = pairingRepository.knownPeersForIntroduction(recipientFingerprint = peerFingerprint)
                    val ourSelfProfile = pairingRepository.selfProfile()
                    link.send(
                        byteArrayOf(FrameType.PEER_GOSSIP) +
                            sealer.seal(KnownPeerInfoCodec.encode(ourKnownPeers, ourSelfProfile), peerPublicKey, selfPrivateKey),
                    )
                }.onFailure { logWarn("PEER_GOSSIP (reply) to fp=$peerFingerprint failed (non-fatal)", it) }
                // Advance to this connection's next frame, as if the gossip exchange had never happened.
                firstRequest = link.receive() ?: return emptyList()
            }

            // Optional GROUP_ROSTER exchange, same advance-the-same-variable shape as the
            // PEER_GOSSIP block above: the frame is processed and answered in kind, and produces
            // no outcome.
            if (firstRequest != null && firstRequest.isNotEmpty() && firstRequest[0] == FrameType.GROUP_ROSTER) {
                runCatching {
                    val theirRosterPlain = sealer.open(firstRequest.copyOfRange(1, firstRequest.size), peerPublicKey, selfPrivateKey)
                    val theirRoster = GroupRosterCodec.decode(theirRosterPlain)
                    groupRosterReconciler.applyRoster(theirRoster, peerFingerprint)
                }.onFailure { logWarn("GROUP_ROSTER (incoming) from fp=$peerFingerprint failed (non-fatal)", it) }
                // `knownPeer` was already looked up during the HELLO exchange above.
                val ourRoster = runCatching {
                    groupRosterProvider.localRoster(knownPeer.peerId)
                }.onFailure { logWarn("GROUP_ROSTER (local list) for fp=$peerFingerprint failed (non-fatal)", it) }
                    .getOrDefault(GroupRosterPayload())
                // The reply is sent even if the local roster failed, carrying an empty
                // GroupRosterPayload.
                runCatching {
                    link.send(
                        byteArrayOf(FrameType.GROUP_ROSTER) +
                            sealer.seal(GroupRosterCodec.encode(ourRoster), peerPublicKey, selfPrivateKey),
                    )
                }.onFailure { logWarn("GROUP_ROSTER (reply) to fp=$peerFingerprint failed (non-fatal)", it) }
                firstRequest = link.receive() ?: return emptyList()
            }

            // Optional ALBUM_CATALOG exchange, same symmetric-reply shape as the blocks above. It
            // reconciles names and produces no [ReceiveOutcome].
            if (firstRequest != null && firstRequest.isNotEmpty() && firstRequest[0] == FrameType.ALBUM_CATALOG) {
                runCatching {
                    val theirCatalogPlain = sealer.open(firstRequest.copyOfRange(1, firstRequest.size), peerPublicKey, selfPrivateKey)
                    val theirCatalog = AlbumCatalogCodec.decode(theirCatalogPlain)
                    albumCatalogReconciler.applyRenames(theirCatalog)
                }.onFailure { logWarn("ALBUM_CATALOG (incoming) from fp=$peerFingerprint failed (non-fatal)", it) }
                val ourCatalog = runCatching {
                    albumCatalogProvider.localCatalog(knownPeer.peerId)
                }.onFailure { logWarn("ALBUM_CATALOG (local list) for fp=$peerFingerprint failed (non-fatal)", it) }
                    .getOrDefault(emptyList())
                // As with the roster, a failed local catalog still produces a reply, carrying an
                // empty list.
                runCatching {
                    link.send(
                        byteArrayOf(FrameType.ALBUM_CATALOG) +
                            sealer.seal(AlbumCatalogCodec.encode(ourCatalog), peerPublicKey, selfPrivateKey),
                    )
                }.onFailure { logWarn("ALBUM_CATALOG (reply) to fp=$peerFingerprint failed (non-fatal)", it) }
                firstRequest = link.receive() ?: return emptyList()
            }

            var request: ByteArray? = firstRequest
            while (request != null) {
                var caught: Exception? = null
                val outcome = try {
                    // Any exception from a request, including a rethrown storage failure, becomes
                    // Rejected here and ends the conversation after it is recorded.
                    dispatch(request, link, peerPublicKey, selfPrivateKey, knownPeer.peerId, logError)
                } catch (e: Exception) {
                    caught = e
                    ReceiveOutcome.Rejected(e.message ?: "Receive failed")
                }
                logInfo("Dispatched request from fp=$peerFingerprint: $outcome")
                if (outcome is ReceiveOutcome.Rejected) {
                    logWarn("Connection from fp=$peerFingerprint ending on a rejected request: ${outcome.reason}", caught)
                }
                outcomes += outcome
                if (outcome is ReceiveOutcome.Rejected) break // violation: end the conversation
                // Next request, or null once the sender closes the connection; a failed read also
                // ends the conversation with the outcomes gathered so far.
                request = try {
                    link.receive()
                } catch (e: Exception) {
                    null
                }
            }
            return outcomes
        } catch (e: Exception) {
            logWarn("Inbound connection handling threw", e)
            return listOf(ReceiveOutcome.Rejected(e.message ?: "Receive failed"))
        }
    }

    /**
     * Routes one request frame (PULL_REQUEST, ORIGINAL_REQUEST or PUSH, already past the pre-loop
     * exchanges in [handle]) to the appropriate receive flow, returning that request's outcome.
     * Any other frame is NACKed and refused.
     */
    @Throws(FileNotFoundException::class)
    private suspend fun dispatch(frame: ByteArray, link: MediaFramedLink, peerPublicKey: ByteArray, selfPrivateKey: ByteArray, fromPeerId: Long, logError: (String, Throwable) -> Unit): ReceiveOutcome =
        when {
            frame.isNotEmpty() && frame[0] == FrameType.PULL_REQUEST -> {
                val albumSyncKey = String(
                    sealer.open(frame.copyOfRange(1, frame.size), peerPublicKey, selfPrivateKey),
                    Charsets.UTF_8,
                )
                // The handler runs before the tag 6 ACK. If it throws, no ACK is sent and the
                // conversation ends as Rejected.
                pullRequestHandler.onPullRequest(albumSyncKey, fromPeerId)
                link.send(byteArrayOf(FrameType.ACK) + sealer.seal(TransferBytes.CONFIRM_MAGIC, peerPublicKey, selfPrivateKey))
                ReceiveOutcome.PullQueued(albumSyncKey)
            }
            frame.isNotEmpty() && frame[0] == FrameType.PULL_ASSET -> {
                val contentHash = String(
                    sealer.open(frame.copyOfRange(1, frame.size), peerPublicKey, selfPrivateKey),
                    Charsets.UTF_8,
                )
                // Same order as the pull request: the ACK confirms the request was handed to the
                // handler.
                originalRequestHandler.onOriginalRequest(contentHash, fromPeerId)
                link.send(byteArrayOf(FrameType.ACK) + sealer.seal(TransferBytes.CONFIRM_MAGIC, peerPublicKey, selfPrivateKey))
                ReceiveOutcome.OriginalQueued(contentHash)
            }
            frame.isNotEmpty() && frame[0] == FrameType.MANIFEST -> receivePush(link, peerPublicKey, selfPrivateKey, frame, fromPeerId, logError)
            else -> {
                nack(link, TransferSizes.NACK_CODE_BAD_FRAME)
                // Refused rather than Rejected, so the loop keeps reading requests after an
                // unknown tag.
                ReceiveOutcome.Refused(albumSyncKey = null)
            }
        }

    /**
     * Receives one `PUSH`: decodes the manifest, applies the [AlbumInterestFilter] gate, stages the
     * chunks, verifies the content hash, then stores and indexes the asset.
     */
    @Throws(FileNotFoundException::class)
    private suspend fun receivePush(link: MediaFramedLink, peerPublicKey: ByteArray, selfPrivateKey: ByteArray, pushFrame: ByteArray, fromPeerId: Long, logError: (String, Throwable) -> Unit): ReceiveOutcome {
        val manifest = try {
            val plaintext = sealer.open(pushFrame.copyOfRange(1, pushFrame.size), peerPublicKey, selfPrivateKey)
            TransferManifestCodec.decode(plaintext)
        } catch (e: Exception) {
            // An undecodable manifest is Refused, not Rejected, so the loop goes on to the next
            // request.
            nack(link, TransferSizes.NACK_CODE_BAD_MANIFEST)
            return ReceiveOutcome.Refused(albumSyncKey = null)
        }
        // Recipient whitelist, applied only after the manifest decrypts; a mismatch is a
        // [ReceiveOutcome.Refused], never a [ReceiveOutcome.Rejected].
        if (!albumInterestFilter.acceptsAlbum(manifest.albumSyncKey, manifest.groupSyncKey)) {
            nack(link, TransferSizes.NACK_CODE_NOT_INTERESTED)
            return ReceiveOutcome.Refused(albumSyncKey = manifest.albumSyncKey)
        }
        // Fresh transfers only: the sender always resumes from chunk 0.
        val resumeAfter = 0
        link.send(
            byteArrayOf(FrameType.RESUME_FROM) +
                sealer.seal(TransferBytes.intToBytes(resumeAfter), peerPublicKey, selfPrivateKey),
        )

        val staging = stagingFactory.newStage()
        // Marks this receive as in progress until the `finally` block below.
        incomingReceiveTracker.onReceiveStarted(manifest.albumSyncKey)
        try {
            var chunksReceived = 0
            // With chunkCount 0 no frame is read, and the empty stage must still hash to
            // contentHash.
            if (resumeAfter < manifest.chunkCount) {
                // A null read here throws, so a sender closing mid-transfer ends in the request
                // loop's catch as a Rejected outcome, and the finally block below still ends
                // tracking and discards the stage.
                var chunkFrame = link.receive()!!
                // A non-CHUNK frame ends the loop and is consumed without being dispatched. With
                // chunkCount 3, two chunks then any other frame leave missing = 1, so the result
                // is NACK 3 and Rejected.
                while (chunkFrame.isNotEmpty() && chunkFrame[0] == FrameType.CHUNK) {
                    // Skip the tag byte and the chunk index in front of the sealed chunk.
                    val plaintextChunk = sealer.open(
                        chunkFrame.copyOfRange(5, chunkFrame.size),
                        peerPublicKey,
                        selfPrivateKey,
                    )
                    staging.append(plaintextChunk, plaintextChunk.size)
                    chunksReceived++
                    if (resumeAfter + chunksReceived >= manifest.chunkCount) break
                    chunkFrame = link.receive()!!
                }
            }
            // Example: resumeAfter 0, chunkCount 4, 4 chunks received gives missing = 0. Stopping
            // after 3 gives 1.
            val missing = manifest.chunkCount - (resumeAfter + chunksReceived)
            if (missing > 0) {
                nack(link, TransferSizes.NACK_CODE_BAD_FRAME)
                return ReceiveOutcome.Rejected("Expected CHUNK")
            }

            // A mismatched stage is NACKed and refused rather than thrown.
            if (staging.sha256Hex() != manifest.contentHash) {
                nack(link, TransferSizes.NACK_CODE_HASH_MISMATCH)
                return ReceiveOutcome.Refused(albumSyncKey = manifest.albumSyncKey)
            }

            val mediaItemId = try {
                when (manifest.assetKind) {
                    AssetKind.ORIGINAL -> {
                        val written = mediaStoreWriter.write(
                            manifest.displayName,
                            manifest.mimeType,
                            staging.openInput(),
                        )
                        indexer.index(written, manifest, fromPeerId)
                    }
                    AssetKind.THUMBNAIL -> {
                        // The whole thumbnail is read into memory before saving.
                        val thumbnailBytes = staging.openInput().use { it.readBytes() }
                        val relativePath = thumbnailStore.save(manifest.originalContentHash, thumbnailBytes)
                        indexer.indexThumbnail(manifest, relativePath, thumbnailStore.contentUriFor(relativePath), fromPeerId)
                    }
                }
            } catch (e: Exception) {
                // Rethrown so the request loop records Rejected and stops. The final ACK is not
                // sent, and the finally block still runs.
                logError("receivePush storage write failed for transfer ${manifest.transferId}", e)
                throw e
            }

            // The ACK goes out only after the asset is stored and indexed, so an ACKed push has an
            // index entry.
            link.send(byteArrayOf(FrameType.ACK) + sealer.seal(TransferBytes.CONFIRM_MAGIC, peerPublicKey, selfPrivateKey))
            return ReceiveOutcome.Received(mediaItemId = mediaItemId)
        } finally {
            // Balanced against the matching `onReceiveStarted` above, on success or failure.
            incomingReceiveTracker.onReceiveEnded(manifest.albumSyncKey)
            // Runs on every path, after the content has been copied out on success or abandoned on
            // failure.
            staging.discard()
        }
    }

    /**
     * Best-effort: the frame is tag 7 plus the code byte. A send failure is swallowed so the
     * caller's outcome is still returned. Codes used: 1 unknown peer, 2 hash mismatch, 3
     * unexpected frame or missing chunks, 4 album not accepted, 5 undecodable manifest.
     */
    private suspend fun nack(link: MediaFramedLink, code: Int) {
        runCatching {
            link.send(byteArrayOf(FrameType.NACK, code.toByte()))
        }
    }

    private companion object {
        const val TAG = "AltaLinSync"
    }
}
