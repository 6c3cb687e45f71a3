package com.altalin.domain.transfer

/**
 * The member entries and the departures of one roster, carried together.
 */
data class GroupRosterPayload(
    val entries: List<GroupRosterEntry> = emptyList(),
    val departures: List<GroupRosterDeparture> = emptyList(),
)
