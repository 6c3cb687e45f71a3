/*
 * Tags each onboarding page with what it asks the user for, or NONE.
 */
package com.altalin.ui.onboarding

enum class OnboardingAsk {
    NONE,
    MEDIA,
    NOTIFICATIONS,
    BATTERY,
}
