/*
 * Pairs a purchase token with whether that purchase is already acknowledged.
 */
package com.altalin.domain.billing

data class OwnedPurchase(
    val purchaseToken: String,
    val isAcknowledged: Boolean,
)
