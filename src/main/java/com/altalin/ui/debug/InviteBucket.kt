/*
 * Lifecycle states used to group invites; DebugUiState counts invites per state.
 */
package com.altalin.ui.debug

enum class InviteBucket { OPEN, CLAIMED, CONSUMED, REVOKED, EXPIRED }
