/*
 * Holds one artist page and its follow toggle, publishing immutable ArtistPageState snapshots
 * through a StateFlow. Each request captures an account ticket and the current page revision, and
 * its result is written only if both still match when it returns. load and clear bump the
 * revision, which voids every request still in flight, while followRequestPending stops a second
 * toggle from starting during one.
 */
package com.telmetec.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ArtistPageViewModel @JvmOverloads constructor(
    application: Application,
    private val api: ApiClient = ApiClient(),
) : AndroidViewModel(application) {
    /**
     * When the guard invokes this callback, the page is wiped and any pending requests are voided.
     */
    private val accounts = AccountGuard(application) { clear() }
    private val _state = MutableStateFlow(ArtistPageState())
    val state: StateFlow<ArtistPageState> = _state
    private var followRequestPending = false

    // Bumped on every load and clear so that results of outdated requests are dropped.
    private var pageRevision = 0L

    fun load(userId: String, artistName: String) {
        val ticket = accounts.capture()
        // Example: two quick loads get revisions 1 and 2, so when the first reply arrives 1 != 2
        // and it is dropped.
        val revision = ++pageRevision
        followRequestPending = false
        viewModelScope.launch {
            // Checked again inside the coroutine because a clear or a newer load may run before it
            // starts.
            if (!accounts.isCurrent(ticket) || revision != pageRevision) return@launch
            // The loading state carries no payload, so the old page disappears while loading.
            _state.value = ArtistPageState(loading = true)
            api.artistPage(userId, artistName, ticket.cookie).onSuccess { payload ->
                if (accounts.isCurrent(ticket) && revision == pageRevision) {
                    followRequestPending = false
                    _state.value = ArtistPageState(payload = payload)
                }
            }.onFailure { error ->
                if (accounts.isCurrent(ticket) && revision == pageRevision) {
                    followRequestPending = false
                    _state.value = ArtistPageState(error = error.message ?: "Artist konnte nicht geladen werden.")
                }
            }
        }
    }

    fun toggleFollow(onNeedsLogin: () -> Unit) {
        val ticket = accounts.capture()
        if (followRequestPending) return
        val current = _state.value.payload ?: return
        val artistId = current.profile.userId
        if (artistId.isBlank()) return
        val revision = pageRevision
        // The flag is set only when there is a cookie, since the no-cookie path just calls
        // onNeedsLogin and never resets it.
        if (!ticket.cookie.isNullOrBlank()) followRequestPending = true
        viewModelScope.launch {
            if (!accounts.isCurrent(ticket) || revision != pageRevision) return@launch
            val cookie = ticket.cookie
            if (cookie.isNullOrBlank()) {
                onNeedsLogin()
                return@launch
            }
            api.followArtistToggle(artistId, cookie).onSuccess { (following, followersCount) ->
                if (accounts.isCurrent(ticket) && revision == pageRevision) {
                    followRequestPending = false
                    // Built from the payload read before the request; the revision check confirms
                    // that no load or clear replaced it.
                    val updated = current.copy(
                        profile = current.profile.copy(followers = followersCount),
                        followerCount = followersCount,
                        following = following,
                    )
                    _state.value = _state.value.copy(payload = updated, error = null)
                }
            }.onFailure { error ->
                if (accounts.isCurrent(ticket) && revision == pageRevision) {
                    followRequestPending = false
                    // Keeps the existing payload and only adds the error message.
                    _state.value = _state.value.copy(
                        error = error.message ?: "Folgen konnte nicht geändert werden.",
                    )
                }
            }
        }
    }

    fun clear() {
        pageRevision += 1
        followRequestPending = false
        _state.value = ArtistPageState()
    }

    override fun onCleared() {
        accounts.close()
        super.onCleared()
    }
}
