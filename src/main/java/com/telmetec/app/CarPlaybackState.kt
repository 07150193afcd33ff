/*
 * Holds the connection state, playing flag and title, defaulting to disconnected, paused and
 * empty.
 */
package com.telmetec.app

data class CarPlaybackState(
    val connected: Boolean = false,
    val playing: Boolean = false,
    val title: String = "",
)
