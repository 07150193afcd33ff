package com.telmetec.app

import kotlinx.coroutines.flow.MutableStateFlow

/** Shared, process-wide ad/playback state. */
object PlaybackStatus {
    /**
     * StateFlow keeps only the latest value and skips emitting an equal one.
     */
    val state = MutableStateFlow(AdPlaybackState())
}
