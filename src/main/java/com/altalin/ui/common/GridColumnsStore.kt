package com.altalin.ui.common

import android.content.Context

/**
 * Persists the gallery grid's column count across sessions in plain SharedPreferences.
 */
internal class GridColumnsStore(context: Context) {

    private val prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Only ever written as exactly 2 or 3 by [GridColumnsController.toggle]. */
    fun getColumns(): Int = prefs.getInt(KEY_COLUMNS, DEFAULT_COLUMNS)

    fun setColumns(columns: Int) {
        // apply() writes to disk in the background. Reads from this preferences object see the new
        // value right away.
        prefs.edit().putInt(KEY_COLUMNS, columns).apply()
    }

    private companion object {
        const val PREFS_NAME = "altalin_grid_columns"
        const val KEY_COLUMNS = "columns"
        /**
         * Used when nothing has been stored yet.
         */
        const val DEFAULT_COLUMNS = 2
    }
}
