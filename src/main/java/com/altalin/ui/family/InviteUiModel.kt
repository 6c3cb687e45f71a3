package com.altalin.ui.family

import java.time.Instant

/** Active invite, carrying the full share link for the list. */
data class InviteUiModel(
    val id: Long,
    val label: String?,
    val createdAt: Instant,
    val expiresAt: Instant,
    /** Full share link for this invite. */
    val link: String,
)
