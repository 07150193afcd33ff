/*
 * Requests server permission for playback on this device and exposes the outcome as a state flow.
 * A session id persisted in preferences and a device label are sent with each claim and release.
 * Both calls capture the current account target and bump the operation counter before launching.
 * Any result is applied only if that target is still current and no newer call has started.
 */
package com.telmetec.app

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID

class PlaybackSessionViewModel @JvmOverloads constructor(
    application: Application,
    private val api: ApiClient = ApiClient()
) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("obg_playback_session", Context.MODE_PRIVATE)
    /**
     * Generated once and stored, so later instances reuse the same session id.
     */
    private val sessionId: String = prefs.getString("session_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("session_id", it).apply()
    }
    /**
     * Blank parts are dropped: "Acme" and " X1 " give "Acme X1". If both are blank, the German
     * default is used.
     */
    private val deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
        .map { it.orEmpty().trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Android Gerät" }

    private val _state = MutableStateFlow(PlaybackSessionState())
    val state: StateFlow<PlaybackSessionState> = _state

    // Incremented per claim/release; results of superseded operations are ignored.
    private var operation = 0L
    /**
     * The callback resets state to defaults; when it runs is decided by AccountGuard.
     */
    private val accounts = AccountGuard(application) { _state.value = PlaybackSessionState() }

    fun claim(force: Boolean = false, onAllowed: () -> Unit) {
        val target = accounts.capture()
        // Incrementing here marks any still-pending claim or release as stale.
        val revision = ++operation
        viewModelScope.launch {
            if (!accounts.isCurrent(target) || revision != operation) return@launch
            val cookie = target.cookie
            // Without a cookie, no request is made and playback is allowed without touching state.
            if (cookie.isNullOrBlank()) {
                onAllowed()
                return@launch
            }
            // Clears the previous conflict and message while the request is pending.
            _state.value = _state.value.copy(claiming = true, conflict = null, conflictMessage = null, message = null)
            api.playbackClaim(sessionId, deviceName, force, cookie)
                .onSuccess { result ->
                    if (accounts.isCurrent(target) && revision == operation) {
                        // Success builds a fresh state, so leftover conflict fields are dropped.
                        // The message appears only when the session was taken over.
                        if (result.allowed) {
                            _state.value = PlaybackSessionState(
                                claiming = false,
                                sessionActive = true,
                                message = if (result.takenOver) "Wiedergabe übernommen." else null
                            )
                            onAllowed()
                        } else {
                            _state.value = PlaybackSessionState(
                                claiming = false,
                                conflict = result.conflict,
                                conflictMessage = result.message,
                                sessionActive = false
                            )
                        }
                    }
                }
                .onFailure {
                    if (accounts.isCurrent(target) && revision == operation) {
                        // On failure no session is active. The exception message is shown, or the
                        // fallback if it is null.
                        _state.value = PlaybackSessionState(claiming = false, message = it.message ?: "Wiedergabe konnte nicht freigegeben werden.")
                    }
                }
        }
    }

    fun release() {
        val target = accounts.capture()
        val revision = ++operation
        viewModelScope.launch {
            if (!accounts.isCurrent(target) || revision != operation) return@launch
            // The server call is skipped without a cookie and its result is ignored. State still
            // resets if this call is current.
            target.cookie?.takeIf { it.isNotBlank() }?.let { api.playbackRelease(sessionId, it) }
            if (accounts.isCurrent(target) && revision == operation) {
                _state.value = PlaybackSessionState()
            }
        }
    }

    fun clearConflict() {
        // Only the conflict fields change; claiming, sessionActive and message are kept.
        _state.value = _state.value.copy(conflict = null, conflictMessage = null)
    }

    override fun onCleared() {
        // Closes the guard before the view model finishes clearing.
        accounts.close()
        super.onCleared()
    }
}
