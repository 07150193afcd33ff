/*
 * It records whether an ad is required, the track interval and an optional ad.
 */
package com.telmetec.app

data class AdDecision(
    val required: Boolean,
    val everyTracks: Int,
    val ad: StreamAd?,
)
