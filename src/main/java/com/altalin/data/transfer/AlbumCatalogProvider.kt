package com.altalin.data.transfer

import com.altalin.domain.transfer.AlbumCatalogEntry

/**
 * Source of this device's shared-album catalog, keyed to the hosting
 * [peerId].
 */
interface AlbumCatalogProvider {
    /**
     * If this list is passed to AlbumCatalogCodec.encode, entries past MAX_ENTRIES are dropped.
     */
    suspend fun localCatalog(peerId: Long): List<AlbumCatalogEntry>
}
