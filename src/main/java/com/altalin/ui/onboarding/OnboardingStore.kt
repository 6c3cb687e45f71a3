/*
 * Persists one onboarding completed flag in private shared preferences. isComplete reads it and
 * returns false until markComplete sets it to true.
 */
package com.altalin.ui.onboarding

import android.content.Context
import android.content.SharedPreferences

class OnboardingStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isComplete(): Boolean = prefs.getBoolean(KEY_COMPLETED, false)

    fun markComplete() {
        // apply writes to disk asynchronously, so the call returns at once.
        prefs.edit().putBoolean(KEY_COMPLETED, true).apply()
    }

    private companion object {
        const val PREFS_NAME = "altalin_onboarding"
        const val KEY_COMPLETED = "onboarding_completed"
    }
}
