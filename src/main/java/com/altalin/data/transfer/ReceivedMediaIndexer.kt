package com.altalin.data.transfer

import com.altalin.domain.transfer.TransferManifest

/**
 * Indexes received media into the local library.
 */
interface ReceivedMediaIndexer {
    /** @return the id of the indexed item. */
    suspend fun index(
        written: WrittenMedia,
        manifest: TransferManifest,
        senderPeerId: Long,
    ): Long

    /** Indexes a received thumbnail stored at [thumbnailPath] / [thumbnailUri]. */
    suspend fun indexThumbnail(
        manifest: TransferManifest,
        thumbnailPath: String,
        thumbnailUri: String,
        senderPeerId: Long,
    ): Long
}
