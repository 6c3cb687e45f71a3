/*
 * Builds the ordered onboarding page list. The welcome, sync and photos pages are always included,
 * and the notifications and battery pages are added only when their flags are set. Each page pairs
 * its resources with its ask and the label for its action button.
 */
package com.altalin.ui.onboarding

import com.altalin.R

/**
 * Returns three to five pages in a fixed order. With both flags false it returns only welcome,
 * sync and photos; with both true it returns all five.
 */
fun onboardingPages(
    askNotifications: Boolean,
    askBattery: Boolean,
): List<OnboardingPage> = buildList {
    // Both opening pages ask NONE and use the plain next label.
    add(
        OnboardingPage(
            illustration = R.drawable.ic_onboarding_welcome,
            titleRes = R.string.onboarding_welcome_title,
            bodyRes = R.string.onboarding_welcome_body,
            ask = OnboardingAsk.NONE,
            actionLabelRes = R.string.tour_next,
        ),
    )
    add(
        OnboardingPage(
            illustration = R.drawable.ic_onboarding_sync,
            titleRes = R.string.onboarding_sync_title,
            bodyRes = R.string.onboarding_sync_body,
            ask = OnboardingAsk.NONE,
            actionLabelRes = R.string.tour_next,
        ),
    )
    // This is the only unconditional page with an ask, MEDIA, so its button reads allow access.
    add(
        OnboardingPage(
            illustration = R.drawable.ic_onboarding_photos,
            titleRes = R.string.onboarding_photos_title,
            bodyRes = R.string.onboarding_photos_body,
            ask = OnboardingAsk.MEDIA,
            actionLabelRes = R.string.onboarding_action_allow_access,
        ),
    )
    // When both flags are true, notifications comes before battery.
    if (askNotifications) {
        add(
            OnboardingPage(
                illustration = R.drawable.ic_onboarding_notifications,
                titleRes = R.string.onboarding_notifications_title,
                bodyRes = R.string.onboarding_notifications_body,
                ask = OnboardingAsk.NOTIFICATIONS,
                actionLabelRes = R.string.onboarding_action_turn_on_notifications,
            ),
        )
    }
    if (askBattery) {
        add(
            OnboardingPage(
                illustration = R.drawable.ic_onboarding_battery,
                titleRes = R.string.onboarding_battery_title,
                bodyRes = R.string.onboarding_battery_body,
                ask = OnboardingAsk.BATTERY,
                actionLabelRes = R.string.action_allow,
            ),
        )
    }
}
