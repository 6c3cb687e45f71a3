/*
 * Tracks whether the user holds premium and whether they may create a group, keeping a live flow
 * and a stored flag in step with billing. Owned purchases reach reconcile from two paths: purchase
 * updates collected after start, and refresh. Reconcile acknowledges any unacknowledged purchase,
 * then sets premium to whether any purchase is owned. Group creation combines premium with the
 * remote multi-group flag.
 */
package com.altalin.data.repository

import android.app.Activity
import com.altalin.data.billing.EntitlementStore
import com.altalin.domain.billing.BillingGateway
import com.altalin.domain.billing.OwnedPurchase
import com.altalin.domain.billing.PurchaseUpdate
import com.altalin.domain.repository.EntitlementRepository
import com.altalin.domain.repository.FeatureFlags
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

@Singleton
class EntitlementRepositoryImpl @Inject constructor(
    private val gateway: BillingGateway,
    private val store: EntitlementStore,
    private val featureFlags: FeatureFlags,
) : EntitlementRepository {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Seeded from the stored flag, so premium holds before any billing query returns.
     */
    private val _isPremium = MutableStateFlow(store.isPremium)
    override val isPremium = _isPremium.asStateFlow()

    /**
     * Either source suffices, e.g. premium false and free true gives true.
     */
    override val canCreateGroup: Flow<Boolean> =
        combine(isPremium, featureFlags.isMultiGroupFree) { premium, free -> premium || free }

    /** Begins collecting purchase updates on the repository's scope. */
    fun start() {
        scope.launch {
            // Only Purchased updates reconcile; any other update is ignored.
            gateway.purchaseUpdates.collect { update ->
                if (update is PurchaseUpdate.Purchased) reconcile(update.purchases)
            }
        }
    }

    override suspend fun refresh() {
        reconcile(gateway.queryOwnedPremiumPurchases())
    }

    override suspend fun purchasePremium(activity: Activity) {
        // The purchase outcome arrives only through purchaseUpdates, so start must have run for it
        // to be reconciled.
        gateway.launchPurchaseFlow(activity)
    }

    private suspend fun reconcile(purchases: List<OwnedPurchase>) {
        purchases.filterNot { it.isAcknowledged }.forEach { gateway.acknowledge(it.purchaseToken) }
        // An empty list clears premium both in memory and in the store.
        val active = purchases.isNotEmpty()
        _isPremium.value = active
        store.isPremium = active
    }
}
