package com.altalin.ui.albums

import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.Group
import com.altalin.domain.repository.AlbumCover
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.repository.PeerRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Combine chaque album avec sa couverture (compte de photos + URI de
 * couverture) et son compte de membres : ceux de son groupe s'il en a un,
 * sinon tous les membres de la famille.
 */
fun observeAlbumsWithCover(
    albumRepository: AlbumRepository,
    peerRepository: PeerRepository,
    groupRepository: GroupRepository,
): Flow<List<AlbumUi>> {
    val albumsWithCovers: Flow<List<Pair<Album, AlbumCover>>> =
        albumRepository.observeAlbums().flatMapLatest { albums ->
            if (albums.isEmpty()) {
                // combine() on an empty list never emits, so an explicit empty list keeps the
                // screen updating when the last album is removed.
                flowOf(emptyList())
            } else {
                val perAlbum = albums.map { album -> albumRepository.observeAlbumCover(album.id) }
                // Emits only once every cover flow has emitted; zip relies on covers arriving in
                // the same order as albums. flatMapLatest drops the previous cover subscriptions
                // when the album list changes.
                combine(perAlbum) { covers -> albums.zip(covers.toList()) }
            }
        }
    // combiné avec les groupes : les comptes de membres suivent en direct
    // la création, le renommage ou la suppression d'un groupe
    val memberCountsByGroup: Flow<Map<Long, Int>> = groupRepository.observeGroups().flatMapLatest { groups ->
        if (groups.isEmpty()) {
            // Same reason as for albums: without this, no counts are emitted when there are no
            // groups.
            flowOf(emptyMap())
        } else {
            combine(
                groups.map { group -> peerRepository.observeFamilyMembersInGroup(group.id).map { group.id to it.size } },
            ) { pairs -> pairs.toMap() }
        }
    }
    return combine(
        albumsWithCovers,
        peerRepository.observeFamilyMembers(),
        memberCountsByGroup,
        groupRepository.observeGroups(),
    ) { pairs, allMembers, countsByGroup, groups ->
        val groupNames: Map<Long, String?> = if (groups.size > 1) {
            groups.associate { it.id to it.name }
        } else {
            emptyMap()
        }
        pairs.map { (album, cover) ->
            AlbumUi(
                id = album.id,
                name = album.name,
                photoCount = cover.photoCount,
                coverContentUri = cover.coverContentUri,
                sharedWithCount = album.groupId?.let { countsByGroup[it] } ?: allMembers.size,
                groupId = album.groupId,
                groupName = album.groupId?.let { groupNames[it] },
            )
        }
    }
}

/**
 * Un onglet par groupe, plus l'onglet « Sans groupe » si des albums
 * n'appartiennent à aucun groupe.
 */
fun buildGroupTabs(albums: List<AlbumUi>, groups: List<Group>): List<GroupTab> {
    val groupTabs = groups
        .map { group -> GroupTab(group.id, group.name) }
    val hasOrphan = albums.any { it.groupId == null }
    // The orphan tab has a null id and name and always comes last.
    return groupTabs + if (hasOrphan) listOf(GroupTab(null, null)) else emptyList()
}

/**
 * Albums existants comme destination potentielle, hors `excludingAlbumId`.
 */
fun observeShareTargets(
    albumRepository: AlbumRepository,
    groupRepository: GroupRepository,
    excludingAlbumId: Long,
): Flow<List<ShareTargetAlbum>> =
    combine(
        albumRepository.observeAlbums(),
        groupRepository.observeGroups(),
    ) { albums, groups ->
        val groupNames: Map<Long, String?> = if (groups.size > 1) {
            groups.associate { it.id to it.name }
        } else {
            emptyMap()
        }
        albums
            .filter { it.id != excludingAlbumId }
            .map { album -> ShareTargetAlbum(album.id, album.name, album.groupId?.let { groupNames[it] }) }
    }

/** Groupes comme destination potentielle, hors le groupe de l'album `albumId`. */
fun observeShareTargetGroups(
    albumRepository: AlbumRepository,
    groupRepository: GroupRepository,
    albumId: Long,
): Flow<List<ShareTargetGroup>> =
    combine(albumRepository.observeAlbums(), groupRepository.observeGroups()) { albums, groups ->
        val excludedGroupId = albums.firstOrNull { it.id == albumId }?.groupId
        // If the album is not found or has no group, no group is excluded.
        groups
            .filter { excludedGroupId == null || it.id != excludedGroupId }
            .map { ShareTargetGroup(it.id, it.name) }
    }
