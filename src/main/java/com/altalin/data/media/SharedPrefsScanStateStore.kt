/*
 * Stores the scan watermark as one Long in a private SharedPreferences file, and every access runs
 * on Dispatchers.IO.
 */
package com.altalin.data.media

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SharedPrefsScanStateStore @Inject constructor(
    @ApplicationContext context: Context
) : ScanStateStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override suspend fun getWatermark(): Long? = withContext(Dispatchers.IO) {
        // The contains check keeps a stored 0 distinct from an absent watermark, so the 0L default
        // is never returned for a missing key.
        if (prefs.contains(KEY_WATERMARK)) prefs.getLong(KEY_WATERMARK, 0L) else null
    }

    override suspend fun setWatermark(value: Long) = withContext(Dispatchers.IO) {
        // apply() commits in memory and writes to disk asynchronously, so the value may not be on
        // disk when this returns.
        prefs.edit().putLong(KEY_WATERMARK, value).apply()
    }

    override suspend fun clearWatermark() = withContext(Dispatchers.IO) {
        prefs.edit().remove(KEY_WATERMARK).apply()
    }

    private companion object {
        const val PREFS_NAME = "altalin_scan_state"
        const val KEY_WATERMARK = "media_watermark"
    }
}
