package com.altalin.domain.transfer

/**
 * One share group member's membership.
 */
data class GroupRosterEntry(
    val groupSyncKey: String,
    val memberFingerprint: String,
)
