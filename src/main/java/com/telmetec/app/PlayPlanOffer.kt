/*
 * Bundles a plan's id and display strings with its billing library ProductDetails object.
 */
package com.telmetec.app

import com.android.billingclient.api.ProductDetails

data class PlayPlanOffer(
    val plan: String,
    val productId: String,
    val title: String,
    val priceText: String,
    val productDetails: ProductDetails
)
