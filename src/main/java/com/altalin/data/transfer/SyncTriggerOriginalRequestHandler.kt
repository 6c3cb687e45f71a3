/*
 * Answers a peer's request for an original by content hash. If the matching media item is fully
 * local, it queues one albumless ORIGINAL transfer for that peer unless one already exists, and
 * then asks SyncTrigger for a sync.
 */
package com.altalin.data.transfer

import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.MediaTransfer
import com.altalin.domain.sync.SyncTrigger
import com.altalin.domain.transfer.AssetKind
import java.time.Clock
import java.time.Instant
import javax.inject.Inject

class SyncTriggerOriginalRequestHandler @Inject constructor(
	private val mediaItemDao: MediaItemDao,
	private val mediaTransferDao: MediaTransferDao,
	private val syncTrigger: SyncTrigger,
	private val clock: Clock,
) : OriginalRequestHandler {
	override suspend fun onOriginalRequest(originalContentHash: String, requesterPeerId: Long) {
		val item = mediaItemDao.getByContentHash(originalContentHash) ?: return
		// Unknown hashes and items that are not fully local stop here, and no sync is requested.
		if (item.localAvailability != LocalAvailability.FULL_LOCAL) return

		if (!mediaTransferDao.hasAlbumlessTransfer(item.id, requesterPeerId)) {
			val now = Instant.now(clock)
			mediaTransferDao.insertOrIgnoreAll(
				listOf(
					MediaTransfer(
						mediaItemId = item.id,
						peerId = requesterPeerId,
						albumId = null,
						createdAt = now,
						updatedAt = now,
						assetKind = AssetKind.ORIGINAL,
					),
				),
			)
		}
		// This runs even when a transfer already existed, so a repeated request still asks for a
		// sync.
		syncTrigger.requestSync()
	}
}
