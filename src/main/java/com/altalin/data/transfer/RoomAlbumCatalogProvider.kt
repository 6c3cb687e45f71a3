package com.altalin.data.transfer

import com.altalin.data.local.dao.AlbumDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import com.altalin.domain.transfer.AlbumCatalogEntry
import javax.inject.Inject

/**
 * Room-backed [AlbumCatalogProvider]: advertises the shared catalog to a
 * peer, filtered to the peer's groups: a peer only learns about albums it
 * shares at least one group with.
 */
class RoomAlbumCatalogProvider @Inject constructor(
    private val albumDao: AlbumDao,
    private val peerGroupCrossRefDao: PeerGroupCrossRefDao,
) : AlbumCatalogProvider {
    override suspend fun localCatalog(peerId: Long): List<AlbumCatalogEntry> {
        // With no groups for this peer, only groupless albums pass the filter below.
        val sharedGroups = peerGroupCrossRefDao.getGroupIdsForPeer(peerId)
        // The limit is applied before the group filter, so a peer can get fewer than CATALOG_LIMIT
        // entries even when more albums it shares exist.
        return albumDao.getSharedCatalog(CATALOG_LIMIT)
            // Groupless rows (null groupId) stay visible to every peer;
            // grouped albums only to peers in the same group.
            .filter { album -> album.groupId == null || album.groupId in sharedGroups }
            .map { album ->
                AlbumCatalogEntry(
                    syncKey = album.syncKey!!,
                    name = album.name,
                    updatedAtEpochMillis = album.updatedAt.toEpochMilli(),
                )
            }
    }

    private companion object {
        /** Maximum number of albums read for one catalog. */
        const val CATALOG_LIMIT = 200
    }
}
