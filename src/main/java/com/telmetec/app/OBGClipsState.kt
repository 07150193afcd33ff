/*
 * Immutable clips screen state; its defaults describe an idle, empty screen.
 */
package com.telmetec.app

data class OBGClipsState(
    val loading: Boolean = false,
    val clips: List<OBGClip> = emptyList(),
    val error: String? = null,
    val initialized: Boolean = false
)
