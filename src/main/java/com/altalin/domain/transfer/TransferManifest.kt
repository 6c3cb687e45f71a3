package com.altalin.domain.transfer

/**
 * A manifest is what the receiver needs to reassemble the chunks of one sent item and check
 * that they arrived intact. [transferId] identifies this send. [displayName] is the file name
 * of the item. [albumSyncKey]/[albumName] identify the source folder.
 */
data class TransferManifest(
    val transferId: Long,
    val albumSyncKey: String?,
    val albumName: String?,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val contentHash: String,
    val chunkSize: Int,
    val chunkCount: Int,
    val dateTakenUtcMillis: Long?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    // Asset kind of the shipped item.
    val assetKind: AssetKind,
    // Content hash of the original source item, which may differ from the shipped [contentHash].
    val originalContentHash: String,
    // Group this item belongs to; null when it is not part of a group.
    val groupSyncKey: String? = null,
    val groupName: String? = null,
)
