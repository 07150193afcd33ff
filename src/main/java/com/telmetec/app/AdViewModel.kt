/*
 * It exposes PlaybackStatus.state unchanged, so every instance reads the same shared ad state.
 */
package com.telmetec.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.StateFlow

class AdViewModel(application: Application) : AndroidViewModel(application) {
    val state: StateFlow<AdPlaybackState> = PlaybackStatus.state
}
