package com.telmetec.app

/**
 * UI state for an incoming song.
 */
data class IncomingSongState(
    val open: Boolean = false,
    val loading: Boolean = false,
    val track: Track? = null,
    val message: String? = null,
    val canRetry: Boolean = false,
    val waitingForLogin: Boolean = false
)
