package com.altalin.data.billing

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Production [EntitlementStore]: the premium flag in the app-private `altalin_entitlement`
 * SharedPreferences store. False until a reconcile has stored a purchase.
 */
class SharedPrefsEntitlementStore @Inject constructor(
    @ApplicationContext context: Context,
) : EntitlementStore {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override var isPremium: Boolean
        get() = prefs.getBoolean(KEY_IS_PREMIUM, false)
        set(value) {
            prefs.edit().putBoolean(KEY_IS_PREMIUM, value).apply()
        }

    private companion object {
        const val PREFS_NAME = "altalin_entitlement"
        const val KEY_IS_PREMIUM = "is_premium"
    }
}
