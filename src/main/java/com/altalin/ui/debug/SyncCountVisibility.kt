package com.altalin.ui.debug

/**
 * Compose-facing value of the debug "sync count on item" flag.
 */
data class SyncCountVisibility(val enabled: Boolean)
