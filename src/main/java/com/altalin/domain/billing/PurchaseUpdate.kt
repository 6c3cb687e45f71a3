/*
 * Sealed set of four purchase outcomes, so a when over it can be exhaustive; only Purchased
 * carries purchases and only Failed carries a message.
 */
package com.altalin.domain.billing

sealed interface PurchaseUpdate {
    data class Purchased(
        val purchases: List<OwnedPurchase>,
    ) : PurchaseUpdate

    data object Pending : PurchaseUpdate

    data object UserCancelled : PurchaseUpdate

    data class Failed(
        val debugMessage: String,
    ) : PurchaseUpdate
}
