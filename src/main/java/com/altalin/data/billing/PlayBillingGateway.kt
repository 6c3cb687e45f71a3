/*
 * Wraps Google Play Billing for the single premium in-app product, turning its callbacks into
 * suspend results and a stream of PurchaseUpdate events. Each public call first goes through
 * connect, which runs connection attempts one at a time under a mutex and reuses a ready client.
 * launchPurchaseFlow queries product details and starts the billing flow. purchasesUpdatedListener
 * classifies the outcome of a started flow and emits it on purchaseUpdates, while failures before
 * that point are emitted directly. queryOwnedPremiumPurchases and acknowledge wrap the matching
 * async client calls in suspendCancellableCoroutine and log non-OK responses instead of throwing.
 */
package com.altalin.data.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.billing.BillingGateway
import com.altalin.domain.billing.OwnedPurchase
import com.altalin.domain.billing.PurchaseUpdate
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Production [BillingGateway] over the Google Play Billing library: one-time in-app product
 * [BillingGateway.PREMIUM_PRODUCT_ID].
 *
 * Connects lazily on first use. Where Play Billing is unavailable (no Play Store) every query
 * answers "no purchases" and a purchase flow emits [PurchaseUpdate.Failed]; nothing throws.
 */
@Singleton
class PlayBillingGateway @Inject constructor(
    @ApplicationContext context: Context,
) : BillingGateway {

    /**
     * tryEmit never suspends. With no subscriber the update is simply not delivered. With
     * subscribers, up to UPDATE_BUFFER (8) updates can wait for a slow collector before tryEmit
     * returns false and the new one is lost.
     */
    private val _purchaseUpdates = MutableSharedFlow<PurchaseUpdate>(extraBufferCapacity = UPDATE_BUFFER)
    override val purchaseUpdates: SharedFlow<PurchaseUpdate> = _purchaseUpdates.asSharedFlow()

    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        val update = when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only premium purchases count. For example, a PURCHASED premium purchase plus a
                // PENDING one yields Purchased with just the first.
                val premium = purchases.orEmpty().filter { BillingGateway.PREMIUM_PRODUCT_ID in it.products }
                val owned = premium.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                when {
                    // Owned is checked before pending. An OK result with neither, including a null
                    // purchases list, falls through to Failed with the debug message.
                    owned.isNotEmpty() -> PurchaseUpdate.Purchased(owned.map { it.toOwnedPurchase() })
                    premium.any { it.purchaseState == Purchase.PurchaseState.PENDING } -> PurchaseUpdate.Pending
                    else -> PurchaseUpdate.Failed(result.debugMessage)
                }
            }
            // Cancellation gets its own update so it can be told apart from an error; every other
            // non-OK code becomes Failed.
            BillingClient.BillingResponseCode.USER_CANCELED -> PurchaseUpdate.UserCancelled
            else -> PurchaseUpdate.Failed(result.debugMessage)
        }
        _purchaseUpdates.tryEmit(update)
    }

    /**
     * Enabling pending one-time purchases is what lets the listener receive PENDING purchase
     * states.
     */
    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    // One connection attempt at a time; BillingClient rejects a second startConnection while one runs.
    private val connectMutex = Mutex()

    override suspend fun launchPurchaseFlow(activity: Activity) {
        // A connection failure is reported on purchaseUpdates instead of thrown, the same channel
        // that carries a started flow's outcome.
        if (!connect()) {
            _purchaseUpdates.tryEmit(PurchaseUpdate.Failed("Play Billing unavailable"))
            return
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(BillingGateway.PREMIUM_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                ),
            )
            .build()
        // A failed query is logged and still resumes with the first returned details or null, so a
        // non-OK result ends the wait rather than throwing.
        val details = suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params) { result, list ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    DiagnosticsLog.w(TAG, "Product details query failed: ${result.responseCode} ${result.debugMessage}")
                }
                // The isActive check skips resuming a coroutine that was cancelled while the query
                // ran.
                if (continuation.isActive) continuation.resume(list.firstOrNull())
            }
        }
        // Null covers both a failed query and a product id that Play did not return.
        if (details == null) {
            _purchaseUpdates.tryEmit(PurchaseUpdate.Failed("Product ${BillingGateway.PREMIUM_PRODUCT_ID} not found"))
            return
        }
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()),
            )
            .build()
        // The outcome of a launched flow arrives through the PurchasesUpdatedListener.
        val result = client.launchBillingFlow(activity, flowParams)
        // A non-OK launch result is turned into a Failed update here.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            _purchaseUpdates.tryEmit(PurchaseUpdate.Failed(result.debugMessage))
        }
    }

    override suspend fun queryOwnedPremiumPurchases(): List<OwnedPurchase> {
        // Unreachable Play Billing looks the same as owning nothing: callers get an empty list.
        if (!connect()) return emptyList()
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        return suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(params) { result, purchases ->
                val owned = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Keeps premium purchases in PURCHASED state, acknowledged or not, so the
                    // caller can find the ones still to acknowledge; pending ones are left out.
                    purchases
                        .filter { BillingGateway.PREMIUM_PRODUCT_ID in it.products }
                        .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                        .map { it.toOwnedPurchase() }
                } else {
                    DiagnosticsLog.w(TAG, "Purchases query failed: ${result.responseCode} ${result.debugMessage}")
                    // As with no connection, a failed query returns an empty list, after a log
                    // line.
                    emptyList()
                }
                if (continuation.isActive) continuation.resume(owned)
            }
        }
    }

    override suspend fun acknowledge(purchaseToken: String) {
        // Without a connection the acknowledgement is skipped without a log line.
        if (!connect()) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // Resumes with Unit on any response code, so a failed acknowledgement shows up only in the
        // log.
        suspendCancellableCoroutine { continuation ->
            client.acknowledgePurchase(params) { result ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    DiagnosticsLog.w(TAG, "Acknowledge failed: ${result.responseCode} ${result.debugMessage}")
                }
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
    }

    /** True once the client is connected; false when Play Billing cannot be reached. */
    private suspend fun connect(): Boolean = connectMutex.withLock {
        // The readiness check runs under the mutex, so a caller that waited behind a connecting
        // one reuses that connection if it succeeded.
        if (client.isReady) return@withLock true
        // Whichever listener callback fires first resumes the coroutine; a later disconnect after
        // setup finds it inactive and is ignored.
        suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    val ok = result.responseCode == BillingClient.BillingResponseCode.OK
                    if (!ok) DiagnosticsLog.w(TAG, "Billing setup failed: ${result.responseCode} ${result.debugMessage}")
                    if (continuation.isActive) continuation.resume(ok)
                }

                // The next call connects again.
                override fun onBillingServiceDisconnected() {
                    if (continuation.isActive) continuation.resume(false)
                }
            })
        }
    }

    /**
     * Maps a library Purchase to the domain OwnedPurchase, carrying only its token and
     * acknowledgement flag.
     */
    private fun Purchase.toOwnedPurchase() = OwnedPurchase(
        purchaseToken = purchaseToken,
        isAcknowledged = isAcknowledged,
    )

    private companion object {
        const val TAG = "PlayBillingGateway"
        const val UPDATE_BUFFER = 8
    }
}
