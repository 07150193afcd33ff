/*
 * A playback queue plus the index of the track to start from.
 */
package com.telmetec.app

data class CarSelection(
    val tracks: List<Track>,
    val index: Int,
)
