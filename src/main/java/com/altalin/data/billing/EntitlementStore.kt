package com.altalin.data.billing

/**
 * Last known premium entitlement, kept across launches so [isPremium] is right at cold start and
 * offline, before Play Billing answers.
 */
interface EntitlementStore {
    var isPremium: Boolean
}
