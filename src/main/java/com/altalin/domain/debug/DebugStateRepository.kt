/*
 * Observes local entity lists for debug inspection (peers, albums, invites and removed peers) plus
 * aggregate views: media per album, transfers per state and the latest failure message per peer.
 */
package com.altalin.domain.debug

import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.Invite
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.RemovedPeer
import com.altalin.data.local.relation.AlbumMediaCount
import com.altalin.data.local.relation.PeerFailureMessage
import com.altalin.data.local.relation.TransferStateCount
import kotlinx.coroutines.flow.Flow

interface DebugStateRepository {
    fun observePeers(): Flow<List<Peer>>
    fun observeAlbums(): Flow<List<Album>>
    fun observeInvites(): Flow<List<Invite>>
    fun observeRemovedPeers(): Flow<List<RemovedPeer>>
    /**
     * From here down, results are relation types rather than entities.
     */
    fun observeAlbumMediaCounts(): Flow<List<AlbumMediaCount>>
    fun observeTransferCounts(): Flow<List<TransferStateCount>>
    fun observeLatestFailureMessages(): Flow<List<PeerFailureMessage>>
}
