/*
 * Checks how `EntitlementRepositoryImpl` decides premium from a billing gateway, a
 * shared-preferences store and feature flags. First, a Play Billing gateway that finds no owned
 * purchase must overwrite a stored true flag and deny group creation. Then a gateway reporting one
 * unacknowledged purchase must unlock premium, acknowledge its token and persist the flag. Both
 * repositories share one store, so the final cold-start check reads what the paid refresh wrote.
 */
package com.altalin.data.repository

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.altalin.data.billing.PlayBillingGateway
import com.altalin.data.billing.SharedPrefsEntitlementStore
import com.altalin.domain.billing.BillingGateway
import com.altalin.domain.billing.OwnedPurchase
import com.altalin.domain.billing.PurchaseUpdate
import com.altalin.domain.config.RemoteConfigGateway
import com.altalin.testing.AppTestRunner
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class EntitlementReconcileTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Fetching does nothing and every key reads false, so after `refresh` no flag is on.
     */
    private val flags = FeatureFlagsImpl(object : RemoteConfigGateway {
        override suspend fun fetchAndActivate() {}
        override fun getBoolean(key: String) = false
    })

    /**
     * Reports exactly one owned purchase, "token-1", not yet acknowledged, and records each token
     * passed to `acknowledge`. Its update flow never emits here, and the purchase flow does
     * nothing.
     */
    private class PaidGateway : BillingGateway {
        val acknowledged = mutableListOf<String>()
        override val purchaseUpdates: SharedFlow<PurchaseUpdate> = MutableSharedFlow()
        override suspend fun launchPurchaseFlow(activity: Activity) {}
        override suspend fun queryOwnedPremiumPurchases() = listOf(OwnedPurchase("token-1", isAcknowledged = false))
        override suspend fun acknowledge(purchaseToken: String) { acknowledged += purchaseToken }
    }

    @Test
    fun playBillingWithoutPlayStoreIsUnpaidAndOnlyAnOwnedPurchaseUnlocks() = runBlocking {
        flags.refresh() // multi-group not free: only premium may create a group
        val store = SharedPrefsEntitlementStore(context)
        // Starting from a stored true shows that `refresh` clears a flag when no purchase is
        // found, instead of only setting it.
        store.isPremium = true
        val unpaid = EntitlementRepositoryImpl(PlayBillingGateway(context), store, flags)
        unpaid.refresh()
        assertFalse(unpaid.isPremium.value)
        // A new store instance reads the persisted value, not the repository's in-memory state.
        assertFalse(SharedPrefsEntitlementStore(context).isPremium)
        assertFalse(unpaid.canCreateGroup.first())

        val gateway = PaidGateway()
        val paid = EntitlementRepositoryImpl(gateway, store, flags)
        paid.refresh()
        assertTrue(paid.isPremium.value)
        // The unacknowledged token is acknowledged exactly once during `refresh`.
        assertEquals(listOf("token-1"), gateway.acknowledged)
        assertTrue(paid.canCreateGroup.first())
        // Stored, so the next cold start begins premium.
        assertTrue(EntitlementRepositoryImpl(PlayBillingGateway(context), SharedPrefsEntitlementStore(context), flags).isPremium.value)
    }
}
