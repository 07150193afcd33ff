/*
 * Gates track selection behind a one-time guest choice kept in SavedStateHandle, so the choice
 * survives process recreation. select parks a track until continuePreview or chooseAuthentication
 * records the choice. Both clear the pending track, and only continuePreview hands the track back.
 */
package com.telmetec.app

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the guest decision and the track waiting for it in the saved state.
 */
class GuestAccessViewModel(private val saved: SavedStateHandle) : ViewModel() {
    val pendingTrackId: StateFlow<String?> = saved.getStateFlow<String?>(KEY_PENDING_TRACK, null)

    /**
     * Returns true once a choice exists, so the caller can proceed directly. Otherwise it stores
     * the track and returns false.
     */
    fun select(trackId: String): Boolean {
        if (saved.get<Boolean>(KEY_CHOICE_MADE) == true) return true
        saved[KEY_PENDING_TRACK] = trackId
        return false
    }

    fun continuePreview(): String? {
        val trackId = pendingTrackId.value ?: return null
        saved[KEY_CHOICE_MADE] = true
        saved[KEY_PENDING_TRACK] = null
        return trackId
    }

    fun chooseAuthentication() {
        saved[KEY_CHOICE_MADE] = true
        saved[KEY_PENDING_TRACK] = null
    }

    private companion object {
        const val KEY_PENDING_TRACK = "guest_pending_track"
        const val KEY_CHOICE_MADE = "guest_choice_made"
    }
}
