package com.altalin.data.local.entity

import java.time.Instant

/**
 * The defaults describe an item made on this device: not shared, zero of zero synced, fully local.
 * createdAt and updatedAt have no default, so every caller must supply both.
 */
data class MediaItem(
    val id: Long = 0,
    val mediaStoreId: Long,
    val contentUri: String,
    val absolutePathCacheHint: String? = null,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val dateTakenUtc: Instant? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val contentHash: String? = null,
    val encryptedBlobRef: String? = null,
    val wrappedKeyId: String? = null,
    val syncStatusRollup: SyncStatus = SyncStatus.NOT_SHARED,
    val syncedCount: Int = 0,
    val syncTotal: Int = 0,
    val createdAt: Instant,
    val updatedAt: Instant,
    val localAvailability: LocalAvailability = LocalAvailability.FULL_LOCAL,
    val thumbnailPath: String? = null,
    val isLocalOrigin: Boolean = true
)
