/*
 * Row data for one family member; presence defaults to never seen.
 */
package com.altalin.ui.family

data class FamilyMemberUi(
    val id: Long,
    val displayName: String,
    val presence: Presence = Presence.NeverSeen,
    val avatarId: String? = null,
)
