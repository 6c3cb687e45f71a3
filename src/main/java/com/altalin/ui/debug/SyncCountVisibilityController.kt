package com.altalin.ui.debug

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the sync-count-on-item flag as Compose state, seeded from
 * [SyncCountVisibilityStore] and persisted back to it whenever it changes.
 */
class SyncCountVisibilityController(context: Context) {

    private val store = SyncCountVisibilityStore(context)
    /**
     * Read once at construction, so later prefs writes that bypass setShowing don't reach this
     * state.
     */
    private var enabledState by mutableStateOf(store.isEnabled())

    val enabled: Boolean get() = enabledState

    /** Persist and apply the flag. */
    fun setShowing(value: Boolean) {
        // State is updated first, so recomposition sees the new value without waiting on the prefs
        // write.
        enabledState = value
        store.setEnabled(value)
    }
}
