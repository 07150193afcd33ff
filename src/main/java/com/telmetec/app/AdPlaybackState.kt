/*
 * Immutable ad playback snapshot; its defaults give no active ad, zero counters and a three-track
 * interval.
 */
package com.telmetec.app

data class AdPlaybackState(
    val loading: Boolean = false,
    val activeAd: StreamAd? = null,
    val everyTracks: Int = 3,
    val completedSinceLastAd: Int = 0,
    val skipsUsed: Int = 0,
    val spotsRemaining: Int = 0,
    val restricted: Boolean = false,
    val message: String? = null,
)
