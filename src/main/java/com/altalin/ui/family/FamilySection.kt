package com.altalin.ui.family

/**
 * A group and its members, as shown on the family screen.
 */
data class FamilySection(
    val groupId: Long,
    val groupName: String,
    val members: List<FamilyMemberUi>,
)
