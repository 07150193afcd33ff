/*
 * Claim outcome where only allowed must be given; the other fields default to null or false.
 */
package com.telmetec.app

data class PlaybackClaimResult(
    val allowed: Boolean,
    val conflict: PlaybackConflict? = null,
    val message: String? = null,
    val takenOver: Boolean = false
)
