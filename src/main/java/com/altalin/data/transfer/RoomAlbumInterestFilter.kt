package com.altalin.data.transfer

import com.altalin.data.local.dao.AlbumDao
import com.altalin.data.local.dao.GroupDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import javax.inject.Inject

/**
 * Room-backed [AlbumInterestFilter]. Falls back to accept when the local
 * rows aren't conclusive.
 *
 * A known album is accepted when it is groupless or belongs to one of our
 * own groups; a left album is refused. An unknown album is judged by the
 * hinted group ([groupSyncKey]): an unknown hinted group is refused, a known
 * one is accepted only if we are a member.
 */
class RoomAlbumInterestFilter @Inject constructor(
    private val albumDao: AlbumDao,
    private val peerDao: PeerDao,
    private val peerGroupCrossRefDao: PeerGroupCrossRefDao,
    private val groupDao: GroupDao,
) : AlbumInterestFilter {

    override suspend fun acceptsAlbum(albumSyncKey: String?, groupSyncKey: String?): Boolean {
        // Without an album key there is nothing to filter.
        if (albumSyncKey == null) return true
        // An album we have locally is judged by its own row; the hinted group is then ignored.
        val existing = albumDao.getBySyncKey(albumSyncKey)

        if (existing == null) {
            // Unknown album: decide by the hinted group, if any.
            if (groupSyncKey == null) return true
            // A hinted group we have no row for is refused, not accepted.
            val targetGroup = groupDao.getBySyncKey(groupSyncKey) ?: return false
            // Without a self row, membership can't be checked, so the unknown album is accepted.
            val self = peerDao.getSelf() ?: return true
            return targetGroup.id in peerGroupCrossRefDao.getGroupIdsForPeer(self.id)
        }
        // A locally left album is refused.
        if (existing.leftAt != null) return false
        // Groupless albums are always accepted.
        val groupId = existing.groupId ?: return true
        // As above, a missing self row means accepting rather than refusing a grouped album.
        val self = peerDao.getSelf() ?: return true
        return groupId in peerGroupCrossRefDao.getGroupIdsForPeer(self.id)
    }
}
