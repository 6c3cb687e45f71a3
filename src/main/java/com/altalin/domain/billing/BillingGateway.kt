/*
 * Abstracts in-app billing: launching a purchase, listing owned premium purchases, acknowledging
 * them, and streaming purchase outcomes.
 */
package com.altalin.domain.billing

import android.app.Activity
import kotlinx.coroutines.flow.SharedFlow

interface BillingGateway {
    val purchaseUpdates: SharedFlow<PurchaseUpdate>

    /**
     * Returns nothing; outcomes are typed as PurchaseUpdate on purchaseUpdates.
     */
    suspend fun launchPurchaseFlow(activity: Activity)

    suspend fun queryOwnedPremiumPurchases(): List<OwnedPurchase>

    suspend fun acknowledge(purchaseToken: String)

    companion object {
        const val PREMIUM_PRODUCT_ID = "premium_unlock"
    }
}
