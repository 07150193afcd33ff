/*
 * Drives a screen's family member list. Load fetches the members, while add and remove send a
 * change and then reload on success. All outcomes go into one StateFlow of FamilyState. Each
 * action first captures an account ticket and drops its result if the guard no longer treats that
 * ticket as current. Reads also carry a revision number, and each new load, add or remove bumps
 * it, so only the newest read can write.
 */
package com.telmetec.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Owns Family member-list reads and member add/remove mutations. */
class FamilyViewModel @JvmOverloads constructor(
    application: Application,
    private val api: ApiClient = ApiClient(),
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(FamilyState())
    val state: StateFlow<FamilyState> = _state

    /**
     * Whenever the guard runs this callback, state falls back to an empty FamilyState, which wipes
     * any loaded list and message.
     */
    private val accounts = AccountGuard(application) {
        _state.value = FamilyState()
    }

    /**
     * Tags each read. A read may publish only while its tag still equals this value.
     */
    private var readRevision = 0L

    fun load() {
        val ticket = accounts.capture()
        val revision = ++readRevision
        viewModelScope.launch {
            // This is checked inside the coroutine because another load or a mutation may have run
            // since launch. For example, load takes revision 1, add bumps it to 2, and this
            // coroutine then stops.
            if (!accounts.isCurrent(ticket) || revision != readRevision) return@launch
            val token = ticket.cookie
            if (token.isNullOrBlank()) {
                _state.value = FamilyState(message = "Keine aktive Sitzung.")
                return@launch
            }
            // The copy keeps the current payload visible while the new one is fetched.
            _state.value = _state.value.copy(loading = true, message = null)
            api.familyMembers(token)
                .onSuccess { payload ->
                    if (accounts.isCurrent(ticket) && revision == readRevision) {
                        // A fresh FamilyState replaces everything, so any message or done flag set
                        // earlier is cleared.
                        _state.value = FamilyState(payload = payload)
                    }
                }
                .onFailure { error ->
                    if (accounts.isCurrent(ticket) && revision == readRevision) {
                        _state.value = FamilyState(
                            message = error.message ?: "Family konnte nicht geladen werden.",
                        )
                    }
                }
        }
    }

    fun add(email: String) {
        if (email.isBlank()) {
            _state.value = _state.value.copy(message = "Bitte E-Mail-Adresse eingeben.")
            return
        }
        val ticket = accounts.capture()
        // Only a running mutation blocks here. Saving is set later, inside the coroutine, after
        // the session check.
        if (_state.value.saving) return
        // Invalidates any read still in flight.
        readRevision += 1
        viewModelScope.launch {
            if (!accounts.isCurrent(ticket)) return@launch
            val token = ticket.cookie
            if (token.isNullOrBlank()) {
                _state.value = _state.value.copy(message = "Keine aktive Sitzung.")
                return@launch
            }
            _state.value = _state.value.copy(saving = true, message = null, done = false)
            api.familyAdd(email, token)
                .onSuccess {
                    if (accounts.isCurrent(ticket)) {
                        _state.value = _state.value.copy(
                            saving = false,
                            message = "Family-Mitglied hinzugefügt.",
                            done = true,
                        )
                        // Reloads under a new revision. When that load's coroutine starts, it sets
                        // message back to null.
                        load()
                    }
                }
                .onFailure { error ->
                    if (accounts.isCurrent(ticket)) {
                        // Loading is cleared too, because the revision bump above may have
                        // orphaned a read that had set it, and that read will never publish.
                        _state.value = _state.value.copy(
                            loading = false,
                            saving = false,
                            message = error.message ?: "Mitglied konnte nicht hinzugefügt werden.",
                            done = false,
                        )
                    }
                }
        }
    }

    fun remove(memberId: String) {
        val ticket = accounts.capture()
        if (_state.value.saving) return
        // Invalidates any read still in flight.
        readRevision += 1
        viewModelScope.launch {
            if (!accounts.isCurrent(ticket)) return@launch
            val token = ticket.cookie
            // Without a session, removal ends without setting a message and leaves state
            // untouched.
            if (token.isNullOrBlank()) return@launch
            _state.value = _state.value.copy(saving = true, message = null, done = false)
            api.familyRemove(memberId, token)
                .onSuccess {
                    if (accounts.isCurrent(ticket)) {
                        _state.value = _state.value.copy(
                            saving = false,
                            message = "Family-Mitglied entfernt.",
                            done = true,
                        )
                        // Same reload as in add, picking up the list after the removal.
                        load()
                    }
                }
                .onFailure { error ->
                    if (accounts.isCurrent(ticket)) {
                        _state.value = _state.value.copy(
                            loading = false,
                            saving = false,
                            message = error.message ?: "Mitglied konnte nicht entfernt werden.",
                            done = false,
                        )
                    }
                }
        }
    }

    /**
     * Resets done together with message, leaving the payload and the loading and saving flags as
     * they are.
     */
    fun clearMessage() {
        _state.value = _state.value.copy(message = null, done = false)
    }

    override fun onCleared() {
        // Closes the account guard when the view model is discarded, before the base class
        // finishes clearing.
        accounts.close()
        super.onCleared()
    }
}
