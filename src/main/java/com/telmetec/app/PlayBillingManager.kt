/*
 * Wraps a Google Play Billing client for subscription products and publishes every outcome as one
 * PlayBillingState through a StateFlow. connect sets up the client and then loads offers and
 * existing purchases. launch opens the purchase dialog. Purchase results from onPurchasesUpdated
 * or refreshPurchases both pass through handlePurchased, which hands completed purchases to the
 * verification callback. The receiver then reports back through setProcessing, markServerVerified
 * or setVerificationError, and can call acknowledge. Billing callbacks are routed through onMain,
 * so state changes from them happen on the main thread and are dropped once close has run.
 */
package com.telmetec.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PlayBillingManager(
    context: Context,
    private val onPurchaseNeedsServerVerification: (PlayPurchase) -> Unit,
    private val configuredProducts: Map<String, String> = configuredPlayProducts(),
    clientFactory: ((Context, PurchasesUpdatedListener) -> BillingClient)? = null,
) : PurchasesUpdatedListener, BillingGateway {
    private val _state = MutableStateFlow(PlayBillingState())
    override val state: StateFlow<PlayBillingState> = _state
    private val billingClient: BillingClient
    private val main = Handler(Looper.getMainLooper())
    /**
     * Stops overlapping purchase queries; it is cleared when a query answers or the service
     * disconnects.
     */
    private var queryingPurchases = false
    /**
     * Set only by close and never reset, so a closed manager stays inert: connect, launch,
     * refreshPurchases and acknowledge all bail out.
     */
    private var closed = false

    init {
        val appContext = context.applicationContext
        billingClient = clientFactory?.invoke(appContext, this) ?: BillingClient
            .newBuilder(appContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams
                    .newBuilder()
                    .enableOneTimeProducts()
                    .build(),
            )
            .build()
    }

    // Runs the block on the main thread, skipping it once the manager is closed.
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!closed) block()
        } else {
            // closed is checked when the posted block runs, not when it is posted, so work queued
            // just before close is still dropped.
            main.post { if (!closed) block() }
        }
    }

    override fun connect() {
        // Repeated calls while setup is pending are ignored, because connecting stays true until
        // onBillingSetupFinished clears it.
        if (closed || _state.value.connecting) return
        if (configuredProducts.isEmpty()) {
            // This replaces the whole state with a fresh one, so offers, verification and flags
            // from earlier are discarded too.
            _state.value =
                PlayBillingState(message = "Abos sind derzeit noch nicht verfügbar.")
            return
        }
        // An already-ready client skips startConnection and goes straight to loading offers and
        // purchases.
        if (billingClient.isReady) {
            _state.value =
                _state.value.copy(ready = true, configured = configuredProducts.isNotEmpty())
            queryProducts()
            queryExistingSubscriptions()
            return
        }
        _state.value = _state.value.copy(connecting = true)
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) = onMain {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        _state.value =
                            _state.value.copy(
                                connecting = false,
                                ready = true,
                                configured = configuredProducts.isNotEmpty(),
                                message =
                                    if (configuredProducts.isEmpty())
                                        "Google Play Billing ist eingebaut. Es fehlen nur noch die echten Produkt-IDs aus der Play Console."
                                    else null,
                            )
                        queryProducts()
                        queryExistingSubscriptions()
                    } else {
                        _state.value =
                            _state.value.copy(
                                connecting = false,
                                ready = false,
                                message = result.debugMessage.ifBlank { "Google Play Billing konnte nicht gestartet werden." },
                            )
                    }
                }

                override fun onBillingServiceDisconnected() = onMain {
                    // Clearing the flag here keeps a query that was cut off by the disconnect from
                    // blocking every later refreshPurchases.
                    queryingPurchases = false
                    _state.value =
                        _state.value.copy(connecting = false, ready = false, message = "Google Play Billing Verbindung unterbrochen.")
                }
            },
        )
    }

    private fun queryProducts() {
        val productIds = configuredProducts.keys.toList()
        // With no ready client the offer list is emptied rather than left stale.
        if (!billingClient.isReady || productIds.isEmpty()) {
            _state.value = _state.value.copy(offers = emptyList())
            return
        }
        val products =
            productIds.map {
                QueryProductDetailsParams
                    .Product
                    .newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams
                .newBuilder()
                .setProductList(
                    products,
                )
                .build(),
        ) { result, productDetailsResult ->
            onMain {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    _state.value =
                        _state.value.copy(
                            message = result.debugMessage.ifBlank { "Abo-Angebote konnten nicht geladen werden." },
                        )
                    return@onMain
                }
                val offers =
                    productDetailsResult.productDetailsList
                        .mapNotNull { details ->
                            val plan = configuredProducts[details.productId] ?: return@mapNotNull null
                            val offer = details.subscriptionOfferDetails?.firstOrNull() ?: return@mapNotNull null
                            // The last pricing phase of the first offer is shown, so an offer with
                            // an introductory phase followed by a recurring phase shows the
                            // recurring price.
                            val price = offer.pricingPhases.pricingPhaseList.lastOrNull()?.formattedPrice ?: "Preis in Google Play"
                            // A plan named "premium" is labelled Premium; every other plan is
                            // labelled Family.
                            PlayPlanOffer(plan, details.productId, if (plan == "premium") "Premium" else "Family", price, details)
                        }
                _state.value =
                    _state.value.copy(
                        offers = offers,
                        configured = true,
                        message =
                            if (offers.isEmpty())
                                "Produkt-IDs sind eingetragen, aber Google Play liefert noch keine aktiven Abo-Angebote."
                            else null,
                    )
            }
        }
    }

    override fun launch(
        activity: Activity,
        plan: String,
        accountId: String,
    ) {
        // The error goes through setVerificationError, which also clears serverVerified and
        // verifiedPlan. A second launch is refused while an earlier dialog has not yet answered.
        if (closed || !billingClient.isReady || _state.value.awaitingPurchase) {
            setVerificationError("Google Play ist noch nicht bereit. Bitte erneut versuchen.")
            return
        }
        require(Regex("[0-9a-f]{64}").matches(accountId))
        val offer =
            _state.value.offers.firstOrNull {
                it.plan == plan
            } ?: run {
                _state.value =
                    _state.value.copy(
                        message = "Dieses Abo ist in Google Play noch nicht konfiguriert.",
                    )
                return
            }
        val offerToken =
            offer
                .productDetails
                .subscriptionOfferDetails
                ?.firstOrNull()
                ?.offerToken
                .orEmpty()
        if (offerToken.isBlank()) {
            _state.value =
                _state.value.copy(
                    message = "Für dieses Abo fehlt ein aktives Google-Play-Angebot.",
                )
            return
        }
        val productParams =
            BillingFlowParams
                .ProductDetailsParams
                .newBuilder()
                .setProductDetails(offer.productDetails)
                .setOfferToken(offerToken)
                .build()
        val result =
            billingClient.launchBillingFlow(
                activity,
                BillingFlowParams
                    .newBuilder()
                    .setObfuscatedAccountId(accountId)
                    .setProductDetailsParamsList(listOf(productParams))
                    .build(),
            )
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // awaitingPurchase stays true until onPurchasesUpdated or a purchase query answers.
            _state.value = _state.value.copy(awaitingPurchase = true)
        } else {
            _state.value = _state.value.copy(message = result.debugMessage.ifBlank { "Google Play Kaufdialog konnte nicht geöffnet werden." })
        }
    }

    private fun queryExistingSubscriptions() = refreshPurchases()

    override fun refreshPurchases() {
        // The configured-products check stops a query whose results handlePurchased would all
        // drop.
        if (closed || !billingClient.isReady || queryingPurchases || configuredProducts.isEmpty()) return
        queryingPurchases = true
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        ) { result, purchases ->
            onMain {
                queryingPurchases = false
                // Cleared even when the query fails, so a failed query cannot leave launch
                // blocked.
                _state.value = _state.value.copy(awaitingPurchase = false)
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return@onMain
                purchases.forEach(::handlePurchased)
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) = onMain {
        // Cleared for every response code, including cancellation.
        _state.value = _state.value.copy(awaitingPurchase = false)
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                purchases.orEmpty().forEach(
                    ::handlePurchased,
                )

            BillingClient.BillingResponseCode.USER_CANCELED ->
                _state.value =
                    _state.value.copy(message = "Kauf abgebrochen.")

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                refreshPurchases()

            else ->
                _state.value =
                    _state.value.copy(
                        message = billingResult.debugMessage.ifBlank { "Google Play Kauf fehlgeschlagen." },
                    )
        }
    }

    private fun handlePurchased(purchase: Purchase) {
        // A purchase counts if any one of its products is configured.
        if (purchase.products.none { it in configuredProducts }) return
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING -> {
                _state.value =
                    _state.value.copy(
                        message = "Zahlung ist noch ausstehend. Das Abo wird nach Bestätigung geprüft.",
                    )
                return
            }

            // Only PURCHASED purchases go on to verification; PENDING only sets a message, and any
            // other state is dropped silently.
            Purchase.PurchaseState.PURCHASED -> Unit
            else -> return
        }
        // Acknowledgement is left to the receiver, which can use acknowledged and call
        // acknowledge.
        onPurchaseNeedsServerVerification(
            PlayPurchase(
                products = purchase.products,
                token = purchase.purchaseToken,
                accountId = purchase.accountIdentifiers?.obfuscatedAccountId,
                purchased = true,
                acknowledged = purchase.isAcknowledged,
            ),
        )
    }

    override fun setProcessing(processing: Boolean) {
        // Only the flag is stored here; nothing in this class reads it.
        _state.value = _state.value.copy(processing = processing)
    }

    override fun markServerVerified(
        plan: String,
        acknowledgementPending: Boolean,
    ) {
        // With plan "premium" the message begins with "PREMIUM". acknowledgementPending only
        // chooses which of the two messages is shown.
        _state.value =
            _state.value.copy(
                serverVerified = true,
                verifiedPlan = plan,
                message = if (acknowledgementPending) "${plan.uppercase()} aktiv. Die Kaufbestätigung muss erneut geprüft werden." else "${plan.uppercase()} wurde serverseitig verifiziert.",
            )
    }

    override fun setVerificationError(message: String) {
        _state.value = _state.value.copy(serverVerified = false, verifiedPlan = null, message = message)
    }

    override fun acknowledge(
        token: String,
        callback: (Boolean) -> Unit,
    ) {
        // In this case the callback runs at once on the caller's thread. Otherwise it runs later
        // on the main thread, and not at all if close happens first.
        if (closed || !billingClient.isReady || token.isBlank()) {
            callback(false)
            return
        }
        billingClient.acknowledgePurchase(
            AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(
                    token,
                ).build(),
        ) { result ->
            onMain { callback(result.responseCode == BillingClient.BillingResponseCode.OK) }
        }
    }

    /**
     * The connection, offers and configured are kept, so a new account can buy without
     * reconnecting.
     */
    override fun resetAccount() {
        _state.value =
            _state.value.copy(
                processing = false,
                awaitingPurchase = false,
                serverVerified = false,
                verifiedPlan = null,
                message = null,
            )
    }

    override fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    override fun close() {
        // The flag is set before the connection ends, so callbacks arriving afterwards are skipped
        // by onMain. The published state is left as it was.
        closed = true
        billingClient.endConnection()
    }
}
