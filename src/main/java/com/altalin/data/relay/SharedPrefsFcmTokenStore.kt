package com.altalin.data.relay

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Production [FcmTokenStore]: the current device's FCM registration token in
 * the app-private `altalin_fcm_token` SharedPreferences store.
 *
 * SharedPreferences access runs on [Dispatchers.IO] behind a `suspend` boundary.
 */
class SharedPrefsFcmTokenStore @Inject constructor(
    @ApplicationContext context: Context,
) : FcmTokenStore {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override suspend fun get(): String? = withContext(Dispatchers.IO) {
        // Null until a token has been stored.
        prefs.getString(KEY_TOKEN, null)
    }

    override suspend fun set(token: String?) = withContext(Dispatchers.IO) {
        // apply updates memory at once and writes to disk in the background, so a later get sees
        // the token before it is on disk.
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    private companion object {
        const val PREFS_NAME = "altalin_fcm_token"
        /**
         * Renaming either key loses tokens already stored on devices.
         */
        const val KEY_TOKEN = "fcm_token"
    }
}
