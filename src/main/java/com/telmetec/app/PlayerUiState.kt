package com.telmetec.app

import androidx.media3.common.Player

/** Immutable snapshot of playback for the Full Player UI. */
data class PlayerUiState(
    val current: Track? = null,
    val queue: List<Track> = emptyList(),
    val index: Int = -1,
    val isPlaying: Boolean = false,
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val connected: Boolean = false,
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    // Mini-player transport visibility, so these togglable buttons render
    // only while valid for the current queue.
    val canMiniNext: Boolean = false,
    val canMiniPrevious: Boolean = false,
)
