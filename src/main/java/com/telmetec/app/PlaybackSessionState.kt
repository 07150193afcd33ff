/*
 * Playback session snapshot whose fields all default to false or null, so no arguments are needed.
 */
package com.telmetec.app

data class PlaybackSessionState(
    val claiming: Boolean = false,
    val conflict: PlaybackConflict? = null,
    val conflictMessage: String? = null,
    val sessionActive: Boolean = false,
    val message: String? = null
)
