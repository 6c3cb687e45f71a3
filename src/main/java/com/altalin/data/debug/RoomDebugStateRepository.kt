/*
 * Supplies debug snapshots of locally stored data: peers, per-peer transfer counts, latest failure
 * messages, removed peers, invites, albums and album media counts. Each method hands back its
 * DAO's flow as is, with no filtering, joining or mapping here. Any matching of counts or failure
 * messages to peers is left to the caller.
 */
package com.altalin.data.debug

import com.altalin.data.local.dao.AlbumDao
import com.altalin.data.local.dao.AlbumMediaCrossRefDao
import com.altalin.data.local.dao.InviteDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.dao.RemovedPeerDao
import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.Invite
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.RemovedPeer
import com.altalin.data.local.relation.AlbumMediaCount
import com.altalin.data.local.relation.PeerFailureMessage
import com.altalin.data.local.relation.TransferStateCount
import com.altalin.domain.debug.DebugStateRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * Room-backed debug snapshots.
 */
class RoomDebugStateRepository @Inject constructor(
    private val peerDao: PeerDao,
    private val mediaTransferDao: MediaTransferDao,
    private val removedPeerDao: RemovedPeerDao,
    private val inviteDao: InviteDao,
    private val albumDao: AlbumDao,
    private val albumMediaCrossRefDao: AlbumMediaCrossRefDao,
) : DebugStateRepository {
    override fun observePeers(): Flow<List<Peer>> = peerDao.observeAll()

    /**
     * Returned unchanged from the DAO, so any grouping by peer and state is whatever the DAO query
     * defines.
     */
    override fun observeTransferCounts(): Flow<List<TransferStateCount>> =
        mediaTransferDao.observeStateCountsByPeer()

    override fun observeLatestFailureMessages(): Flow<List<PeerFailureMessage>> =
        mediaTransferDao.observeLatestFailureMessages()

    override fun observeRemovedPeers(): Flow<List<RemovedPeer>> = removedPeerDao.observeAll()

    override fun observeInvites(): Flow<List<Invite>> = inviteDao.observeAllInvites()

    /**
     * Uses the DAO's "IncludingLeft" query rather than a plain listing, so the result can differ
     * from the albums shown elsewhere.
     */
    override fun observeAlbums(): Flow<List<Album>> = albumDao.observeAllIncludingLeft()

    override fun observeAlbumMediaCounts(): Flow<List<AlbumMediaCount>> =
        albumMediaCrossRefDao.observeMediaCountsPerAlbum()

}
