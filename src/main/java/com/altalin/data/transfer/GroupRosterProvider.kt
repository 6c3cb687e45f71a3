package com.altalin.data.transfer

import com.altalin.domain.transfer.GroupRosterPayload

/**
 * Source of the group roster this device advertises to the peer [peerId] in the GROUP_ROSTER
 * exchange: the members of the groups shared with that peer, plus this device's own departures.
 */
interface GroupRosterProvider {
    suspend fun localRoster(peerId: Long): GroupRosterPayload
}
