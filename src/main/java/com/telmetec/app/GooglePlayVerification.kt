/*
 * Carries a verified Google Play subscription's plan, product, state, expiry and acknowledgement
 * need.
 */
package com.telmetec.app

internal data class GooglePlayVerification(
    val plan: String,
    val productId: String,
    val subscriptionState: String,
    val expiryTime: String,
    val needsAcknowledgement: Boolean
)
