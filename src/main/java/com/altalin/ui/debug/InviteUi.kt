/*
 * Debug row for one invite, with its bucket and preformatted expiry text.
 */
package com.altalin.ui.debug

data class InviteUi(
    val id: Long,
    val label: String?,
    val bucket: InviteBucket,
    val expiresRelative: String,
    val consumedBy: String?,
)
