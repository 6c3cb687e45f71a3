package com.altalin.data.local.relation

import com.altalin.domain.transfer.AssetKind

/**
 * Transfer waiting to be synced. Joins the media item (content uri, name, mime, size, hash) with its
 * destination album (name and sync key) and its peer (fingerprint and public key).
 *
 * [groupSyncKey] / [groupName] are optional and default to null.
 */
data class PendingSyncTransfer(
    val transferId: Long,
    val mediaItemId: Long,
    val peerId: Long,
    val albumId: Long?,
    val contentUri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val contentHash: String?,
    val peerFingerprint: String?,
    val peerPublicKey: String?,
    val albumSyncKey: String?,
    val albumName: String?,
    val dateTakenUtcMillis: Long?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    val assetKind: AssetKind,
    val groupSyncKey: String? = null,
    val groupName: String? = null
)
