package com.altalin.ui.debug

import android.content.Context
import android.content.SharedPreferences

/** Persists the Debug "sync count on item" flag in its own prefs file. */
internal class SyncCountVisibilityStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key reads as off.
     */
    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    /**
     * apply() updates the in-memory prefs at once, so isEnabled() sees the change immediately; the
     * disk write happens asynchronously.
     */
    fun setEnabled(enabled: Boolean) =
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()

    private companion object {
        const val PREFS_NAME = "altalin_debug_sync_count"
        const val KEY_ENABLED = "show_sync_count"
    }
}
