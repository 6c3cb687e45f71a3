/*
 * Describes one asset queued for sending to one peer: the peer's identity and public key, optional
 * album and group labels, and the asset's location, type, size and hashes. Equality is written by
 * hand so that the peerPublicKey array is compared by its bytes rather than by reference, and
 * hashCode is kept consistent with that equality.
 */
package com.altalin.domain.transfer

/** An asset being pushed to one specific peer. */
data class OutgoingTransfer(
    val transferId: Long,
    val peerId: Long,
    val peerFingerprint: String,
    val peerPublicKey: ByteArray,
    val albumSyncKey: String?,
    val albumName: String?,
    val contentUri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val contentHash: String,
    val dateTakenUtcMillis: Long?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    val assetKind: AssetKind,
    val originalContentHash: String,
    val groupSyncKey: String? = null,
    val groupName: String? = null,
) {
    // Date taken, dimensions and duration are not compared; the key is compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OutgoingTransfer) return false
        // Uses contentEquals so that two distinct arrays holding identical key bytes still count
        // as equal.
        return transferId == other.transferId &&
            peerId == other.peerId &&
            peerFingerprint == other.peerFingerprint &&
            peerPublicKey.contentEquals(other.peerPublicKey) &&
            albumSyncKey == other.albumSyncKey &&
            albumName == other.albumName &&
            contentUri == other.contentUri &&
            displayName == other.displayName &&
            mimeType == other.mimeType &&
            sizeBytes == other.sizeBytes &&
            contentHash == other.contentHash &&
            assetKind == other.assetKind &&
            originalContentHash == other.originalContentHash &&
            groupSyncKey == other.groupSyncKey &&
            groupName == other.groupName
    }

    override fun hashCode(): Int {
        // Hashes only five fields, and equals compares all five, so equal transfers always get
        // equal hashes.
        var result = transferId.hashCode()
        result = 31 * result + peerId.hashCode()
        // contentHashCode pairs with contentEquals; an identity hash would differ between equal
        // copies of the key.
        result = 31 * result + peerPublicKey.contentHashCode()
        result = 31 * result + contentHash.hashCode()
        result = 31 * result + originalContentHash.hashCode()
        return result
    }
}
