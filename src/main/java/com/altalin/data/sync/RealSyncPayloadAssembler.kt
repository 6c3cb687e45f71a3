/*
 * Turns a pending transfer into a SyncPayload. It first settles the original's hash and size,
 * either from the stored values or by hashing the content URI. It then points the payload at the
 * original content as it is, or builds a thumbnail, stores it under the original's hash and points
 * the payload at the stored copy. The original's hash is worked out even for a thumbnail, since it
 * keys the stored file and fills originalContentHash.
 */
package com.altalin.data.sync

import com.altalin.data.local.relation.PendingSyncTransfer
import com.altalin.data.media.MediaContentHasher
import com.altalin.data.media.ThumbnailGenerator
import com.altalin.data.media.ThumbnailStore
import com.altalin.domain.transfer.AssetKind
import java.io.IOException
import java.security.MessageDigest
import javax.inject.Inject

class RealSyncPayloadAssembler @Inject constructor(
    private val contentHasher: MediaContentHasher,
    private val thumbnailGenerator: ThumbnailGenerator,
    private val thumbnailStore: ThumbnailStore
) : SyncPayloadAssembler {

    override suspend fun prepare(transfer: PendingSyncTransfer): SyncPayload {
        val stableHash: String
        val sizeBytes: Long
        // The stored hash is used together with the stored size. When the hash is null, the hasher
        // reads the content, so in that branch both values come from the same read.
        if (transfer.contentHash != null) {
            stableHash = transfer.contentHash
            sizeBytes = transfer.sizeBytes
        } else {
            val result = contentHasher.hash(transfer.contentUri)
            stableHash = result.hex
            sizeBytes = result.sizeBytes
        }

        return when (transfer.assetKind) {
            AssetKind.ORIGINAL -> SyncPayload(
                transferId = transfer.transferId,
                mediaItemId = transfer.mediaItemId,
                peerId = transfer.peerId,
                albumId = transfer.albumId,
                encryptedBlobRef = transfer.contentUri,
                totalBytes = sizeBytes,
                contentHash = stableHash,
                assetKind = AssetKind.ORIGINAL,
                originalContentHash = stableHash
            )
            // originalContentHash stays the original's hash, so a thumbnail and its original share one
            // key. contentHash covers only the thumbnail bytes.
            AssetKind.THUMBNAIL -> {
                // A null result from the generator becomes an IOException, so no payload is built
                // and nothing is saved to the thumbnail store.
                val bytes = thumbnailGenerator.generate(transfer.contentUri, transfer.mimeType)
                    ?: throw IOException("no thumbnail for ${transfer.contentUri}")
                val md = MessageDigest.getInstance("SHA-256")
                // Each byte becomes two lowercase hex digits, zero-padded, so the 32-byte SHA-256
                // digest gives a 64-character string. For example, byte 0x0a becomes "0a", and a
                // negative byte such as -1 becomes "ff".
                val thumbHashHex = md.digest(bytes).joinToString("") { "%02x".format(it) }
                // The key is the original's hash, not the thumbnail's own, so every thumbnail of
                // one original uses the same key. The returned path is turned into a content URI
                // for encryptedBlobRef.
                val path = thumbnailStore.save(stableHash, bytes)
                SyncPayload(
                    transferId = transfer.transferId,
                    mediaItemId = transfer.mediaItemId,
                    peerId = transfer.peerId,
                    albumId = transfer.albumId,
                    encryptedBlobRef = thumbnailStore.contentUriFor(path),
                    totalBytes = bytes.size.toLong(),
                    contentHash = thumbHashHex,
                    assetKind = AssetKind.THUMBNAIL,
                    originalContentHash = stableHash
                )
            }
        }
    }
}
