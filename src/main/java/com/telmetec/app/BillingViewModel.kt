/*
 * Drives Google Play subscription purchases for the signed-in account and confirms each purchase
 * with the server. A BillingGateway, from the factory or PlayBillingManager, holds the billing
 * state and hands every purchase to receive. receive checks the session through the "me" call,
 * matches the purchase's account binding, verifies it with the api and acknowledges it when the
 * server asks. AccountGuard tickets carry the cookie and an epoch, and every step after a
 * suspension re-checks isCurrent so results for a replaced account are dropped.
 */
package com.telmetec.app

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow

class BillingViewModel @JvmOverloads constructor(
    application: Application,
    private val api: ApiClient = ApiClient(),
    private val products: Map<String, String> = configuredPlayProducts(),
    private val acknowledgementTimeoutMillis: Long = 15_000L,
    factory: ((Context, (PlayPurchase) -> Unit) -> BillingGateway)? = null,
) : AndroidViewModel(application) {
    /**
     * Keys whose verification is running; a second delivery of the same key is ignored until it
     * finishes.
     */
    private val active = linkedSetOf<String>()
    /**
     * Keys verified and acknowledged; a purchase that timed out on acknowledgement is never added,
     * so it is retried on its next delivery.
     */
    private val completed = linkedSetOf<String>()
    /**
     * The guard's callback drops all dedup keys before resetting the gateway for the new account.
     */
    private val accounts = AccountGuard(application) {
        active.clear()
        completed.clear()
        resetAccount()
    }
    private val manager: BillingGateway
    init {
        // Both gateways get receive as their purchase callback, and connect runs once here before
        // any other call.
        manager = factory?.invoke(application) { purchase -> receive(purchase) }
            ?: PlayBillingManager(application, { purchase -> receive(purchase) }, products)
        manager.connect()
    }

    val state: StateFlow<PlayBillingState>
        get() = manager.state

    private fun resetAccount() {
        manager.resetAccount()
        // Purchases are only re-queried when a session cookie exists, since receive ignores them
        // otherwise.
        if (!SessionStore(getApplication()).peekCookie().isNullOrBlank()) manager.refreshPurchases()
    }

    fun refreshPurchases() {
        val ticket = accounts.capture()
        if (ticket.cookie.isNullOrBlank()) return
        // Clearing completed lets purchases already confirmed be verified again on this refresh.
        completed.clear()
        manager.connect()
        manager.refreshPurchases()
    }

    fun buy(activity: Activity?, plan: String) {
        val ticket = accounts.capture()
        // The ticket is taken before these checks so isCurrent later compares against the account
        // at tap time.
        if (activity == null || state.value.processing || state.value.awaitingPurchase) return
        if (plan !in products.values) {
            manager.setVerificationError("Dieses Abo ist derzeit nicht verfügbar.")
            return
        }
        val cookie = ticket.cookie
        if (cookie.isNullOrBlank()) {
            manager.setVerificationError("Bitte zuerst bei OBG STREAM anmelden.")
            return
        }
        manager.setProcessing(true)
        viewModelScope.launch {
            try {
                val listener = verifiedListener(cookie)
                if (!accounts.isCurrent(ticket)) return@launch
                // A listener already on premium or family cannot start a second subscription.
                check(listener.plan !in setOf("premium", "family")) {
                    "Es besteht bereits ein bezahltes Abo. Bitte das bestehende Abo verwalten."
                }
                // The binding id given here is what receive later requires in receipt.accountId.
                manager.launch(activity, plan, PlayAccountBinding.id(listener.id))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (accounts.isCurrent(ticket)) manager.setVerificationError(
                    error.message ?: "Konto konnte nicht geprüft werden.")
            } finally {
                // Only the current account's state is touched, so a newer account's processing
                // flag is not overwritten.
                if (accounts.isCurrent(ticket)) manager.setProcessing(false)
            }
        }
    }

    private data class BillingAccount(val id: String, val plan: String)

    private fun receive(receipt: PlayPurchase) {
        viewModelScope.launch {
            val ticket = accounts.capture()
            val cookie = ticket.cookie
            if (cookie.isNullOrBlank()) return@launch
            if (!receipt.purchased) return@launch
            // Receipts with zero or several products get null here and fall into the
            // incomplete-data error.
            val productId = receipt.products.singleOrNull()
            val expectedPlan = products[productId]
            val token = receipt.token
            if (productId.isNullOrBlank() || expectedPlan == null || token.isNullOrBlank()) {
                manager.setVerificationError("Google Play Kaufdaten sind unvollständig oder unbekannt.")
                return@launch
            }
            // One verification per purchase token and account epoch
            val key = "${ticket.epoch}:${accountFingerprint(token)}"
            if (key in active || key in completed) return@launch
            active += key
            manager.setProcessing(true)
            try {
                val userId = verifiedListener(cookie).id
                if (!accounts.isCurrent(ticket)) return@launch
                check(receipt.accountId == PlayAccountBinding.id(userId)) {
                    "Dieser Kauf gehört nicht zum angemeldeten OBG-Konto oder besitzt keine eindeutige Kontozuordnung. Bitte mit dem ursprünglichen Konto anmelden."
                }
                val verified = api.verifyGooglePlayPurchase(
                    productId, token, cookie, userId).getOrThrow()
                if (!accounts.isCurrent(ticket)) return@launch
                check(verified.plan == expectedPlan) {
                    "Serverbestätigung passt nicht zum gekauften Abo."
                }
                // A timeout makes withTimeoutOrNull return null, so == true yields false; with
                // 15000 ms and no callback, the plan is marked with a pending-acknowledgement flag
                // of true and the key stays out of completed.
                val acknowledged =
                    if (verified.needsAcknowledgement && !receipt.acknowledged) {
                        withTimeoutOrNull(acknowledgementTimeoutMillis) {
                            suspendCancellableCoroutine { continuation ->
                                manager.acknowledge(token) { ok ->
                                    if (continuation.isActive) continuation.resume(ok)
                                }
                            }
                        } == true
                    } else true
                if (!accounts.isCurrent(ticket)) return@launch
                manager.markServerVerified(verified.plan, !acknowledged)
                if (acknowledged) completed += key
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (accounts.isCurrent(ticket)) manager.setVerificationError(
                    error.message ?: "Kauf konnte nicht bestätigt werden.")
            } finally {
                // Runs on early returns too; processing stays true while any other verification is
                // still active.
                active -= key
                if (accounts.isCurrent(ticket)) manager.setProcessing(active.isNotEmpty())
            }
        }
    }

    /**
     * Fails with an IllegalStateException unless the response and its ok field succeed, a user
     * object exists, and its id is non-blank with role listener; plan is returned as given and may
     * be empty.
     */
    private suspend fun verifiedListener(cookie: String): BillingAccount {
        val me = api.get("me", cookie)
        check(me.ok && me.json?.opt("ok") == true) {
            "Anmeldung konnte nicht bestätigt werden. Bitte erneut versuchen."
        }
        val user = me.json?.optJSONObject("user")
            ?: error("Kein angemeldetes Konto gefunden.")
        val id = user.optString("id")
        check(id.isNotBlank() && user.optString("role") == "listener") {
            "Dieses Abo ist nur für Listener-Konten verfügbar."
        }
        return BillingAccount(id = id, plan = user.optString("plan"))
    }

    fun clearMessage() = manager.clearMessage()
    override fun onCleared() {
        accounts.close()
        manager.close()
        super.onCleared()
    }
}
