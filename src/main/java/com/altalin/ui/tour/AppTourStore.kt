package com.altalin.ui.tour

import android.content.Context
import android.content.SharedPreferences

/** Records that the first-run coach-mark tour finished; [reset] makes it replay on the next launch. */
class AppTourStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isComplete(): Boolean = prefs.getBoolean(KEY_COMPLETED, false)

    fun markComplete() {
        prefs.edit().putBoolean(KEY_COMPLETED, true).apply()
    }

    fun reset() {
        prefs.edit().remove(KEY_COMPLETED).apply()
    }

    private companion object {
        const val PREFS_NAME = "altalin_app_tour"
        const val KEY_COMPLETED = "tour_completed"
    }
}
