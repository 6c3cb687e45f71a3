package com.altalin.ui.common

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * In-memory source of truth for the gallery grid density, written back into
 * [GridColumnsStore]. [columns] starts with the value read from disk at construction, and
 * [toggle] updates it before persisting, so the UI reacts on the same frame as the tap.
 */
class GridColumnsController(context: Context) {

    private val store = GridColumnsStore(context)

    /**
     * The value is read from disk once, synchronously, when the controller is built.
     */
    var columns: Int by mutableIntStateOf(store.getColumns())
        private set

    fun toggle() {
        // Any value of 3 or more becomes 2, and anything else becomes 3. A stored 4 flips to 2,
        // and a stored 1 flips to 3.
        columns = if (columns >= 3) 2 else 3
        store.setColumns(columns)
    }
}
