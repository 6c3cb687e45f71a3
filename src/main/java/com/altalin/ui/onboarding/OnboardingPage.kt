/*
 * Holds one onboarding page: drawable and string resource ids plus its ask.
 */
package com.altalin.ui.onboarding

data class OnboardingPage(
    val illustration: Int,
    val titleRes: Int,
    val bodyRes: Int,
    val ask: OnboardingAsk,
    val actionLabelRes: Int,
)
