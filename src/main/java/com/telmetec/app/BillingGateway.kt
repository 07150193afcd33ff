/*
 * Contract for a billing client whose state is observed through a StateFlow, with calls to
 * connect, launch and acknowledge purchases, and to record processing, server verification and
 * errors.
 */
package com.telmetec.app

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

interface BillingGateway {
    val state: StateFlow<PlayBillingState>
    fun connect()
    fun refreshPurchases()
    fun launch(activity: Activity, plan: String, accountId: String)
    fun acknowledge(token: String, callback: (Boolean) -> Unit)
    fun resetAccount()
    fun setProcessing(processing: Boolean)
    fun setVerificationError(message: String)
    fun markServerVerified(plan: String, acknowledgementPending: Boolean = false)
    fun clearMessage()
    fun close()
}
