/*
 * Maps each onboarding permission to the lowercase string sent as the permission event parameter.
 */
package com.altalin.analytics

/** Permission tracked by [Analytics.logOnboardingPermissionResult]. */
enum class OnboardingPermission(val paramValue: String) {
    MEDIA("media"),
    NOTIFICATIONS("notifications"),
    BATTERY("battery"),
}
