package com.altalin.domain.transfer

/**
 * One share group member's departure.
 */
data class GroupRosterDeparture(
    val groupSyncKey: String,
    val memberFingerprint: String,
)
