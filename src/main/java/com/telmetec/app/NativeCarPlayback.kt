/*
 * Shares one playback state flow and the pause, resume and take-over callbacks of whichever owner
 * attached last. Owners are matched by reference, so publish or detach from a replaced owner is
 * ignored, and control calls do nothing while detached.
 */
package com.telmetec.app

import kotlinx.coroutines.flow.MutableStateFlow

object NativeCarPlayback {
    val state = MutableStateFlow(CarPlaybackState())
    private var owner: Any? = null
    private var pauseAction: (() -> Unit)? = null
    private var resumeAction: (() -> Unit)? = null
    private var takeOverAction: (() -> Unit)? = null

    /**
     * A second attach replaces the previous owner and its callbacks without notifying it.
     */
    fun attach(owner: Any, pause: () -> Unit, resume: () -> Unit, takeOver: () -> Unit = {}) {
        this.owner = owner
        pauseAction = pause
        resumeAction = resume
        takeOverAction = takeOver
    }

    // Only the currently attached owner may publish state.
    fun publish(owner: Any, state: CarPlaybackState) {
        if (this.owner === owner) this.state.value = state
    }

    fun pause() {
        pauseAction?.invoke()
    }

    fun resume() {
        resumeAction?.invoke()
    }

    fun takeOver() {
        takeOverAction?.invoke()
    }

    fun detach(owner: Any) {
        if (this.owner !== owner) return
        this.owner = null
        pauseAction = null
        resumeAction = null
        takeOverAction = null
        // Resetting to defaults keeps collectors from seeing the departed owner's last state.
        state.value = CarPlaybackState()
    }
}
