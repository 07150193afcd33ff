/*
 * Immutable snapshot of billing flags, offers and messages; every field defaults to false, empty
 * or null, so a no-argument instance is valid.
 */
package com.telmetec.app

data class PlayBillingState(
    val connecting: Boolean = false,
    val ready: Boolean = false,
    val configured: Boolean = false,
    val offers: List<PlayPlanOffer> = emptyList(),
    val processing: Boolean = false,
    val awaitingPurchase: Boolean = false,
    val serverVerified: Boolean = false,
    val verifiedPlan: String? = null,
    val message: String? = null
)
