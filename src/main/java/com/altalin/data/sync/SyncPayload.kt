/*
 * Carries one transfer's identifiers, encrypted blob reference, size, asset kind and hashes;
 * albumId and contentHash may be null.
 */
package com.altalin.data.sync

import com.altalin.domain.transfer.AssetKind

data class SyncPayload(
    val transferId: Long,
    val mediaItemId: Long,
    val peerId: Long,
    val albumId: Long?,
    val encryptedBlobRef: String,
    val totalBytes: Long,
    val contentHash: String?,
    val assetKind: AssetKind,
    val originalContentHash: String
)
