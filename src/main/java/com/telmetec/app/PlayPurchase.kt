/*
 * Immutable purchase record in which only accountId may be null.
 */
package com.telmetec.app

data class PlayPurchase(
    val products: List<String>,
    val token: String,
    val accountId: String?,
    val purchased: Boolean,
    val acknowledged: Boolean
)
