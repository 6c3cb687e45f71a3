package com.altalin.domain.repository

import android.app.Activity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * UI-facing entitlement state. [canCreateGroup] tells whether a new group may
 * be created; [isPremium] + [purchasePremium] cover the premium purchase.
 */
interface EntitlementRepository {
    /** Emits whether the user may create a group. */
    val canCreateGroup: Flow<Boolean>

    /** Premium flag. */
    val isPremium: StateFlow<Boolean>

    /**
     * Starts the premium purchase flow from [activity].
     */
    suspend fun purchasePremium(activity: Activity)

    /** Refreshes the entitlement state. */
    suspend fun refresh()
}
