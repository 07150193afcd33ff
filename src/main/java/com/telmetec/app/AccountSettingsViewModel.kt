/*
 * Validates account-settings input, then sends e-mail and password changes through ApiClient with
 * the session cookie and publishes progress and messages as a StateFlow. Each submission captures
 * an AccountGuard ticket, and its coroutine checks the ticket again before sending and after the
 * reply. A result that arrives after the cookie or epoch has changed is therefore dropped.
 * onCleared detaches the guard.
 */
package com.telmetec.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns Kontoeinstellungen submissions.
 */
class AccountSettingsViewModel @JvmOverloads constructor(
    application: Application,
    private val api: ApiClient = ApiClient(),
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AccountSettingsState())
    val state: StateFlow<AccountSettingsState> = _state

    /**
     * Runs from the preference listener, or inside capture, whenever the stored cookie or epoch
     * differs from the last observed pair, wiping the previous account's message and saving flag.
     */
    private val accounts =
        AccountGuard(application) {
            _state.value = AccountSettingsState()
        }

    fun changeEmail(
        email: String,
        currentPassword: String,
        onSuccess: () -> Unit,
    ) {
        // Input errors are shown at once, without touching the session or the network.
        if (email.isBlank() || currentPassword.isBlank()) {
            _state.value = AccountSettingsState(message = "E-Mail und aktuelles Passwort eingeben.")
            return
        }
        // Capturing before the saving check lets a session change reset state first, so a saving
        // flag left by the previous account cannot block the new one.
        val ticket = accounts.capture()

        if (_state.value.saving) return
        viewModelScope.launch {
            // The ticket may go stale between capture and the coroutine starting; in that case
            // nothing is shown.
            if (!accounts.isCurrent(ticket)) return@launch
            val cookie = ticket.cookie
            if (cookie.isNullOrBlank()) {
                _state.value = AccountSettingsState(message = "Keine aktive Sitzung.")
                return@launch
            }

            _state.value = AccountSettingsState(saving = true)

            try {
                api.updateAccountEmail(email, currentPassword, cookie)
                // A reply for an account that is no longer current is dropped, and onSuccess is
                // not called.
                if (!accounts.isCurrent(ticket)) return@launch
                _state.value =
                    AccountSettingsState(
                        message = "E-Mail-Adresse gespeichert.",
                        success = true,
                    )
                onSuccess()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine instead of showing
                // the cancellation as an error message.
                throw e
            } catch (e: Exception) {
                if (!accounts.isCurrent(ticket)) return@launch
                _state.value =
                    AccountSettingsState(
                        message = e.message ?: "E-Mail konnte nicht geändert werden.",
                    )
            }
        }
    }

    fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String,
    ) {
        // For example, a seven-character new password such as "abcdefg" is rejected here, before
        // the confirmation check.
        if (currentPassword.isBlank() || newPassword.length < 8) {
            _state.value =
                AccountSettingsState(
                    message =
                        "Aktuelles Passwort und neues Passwort mit mindestens 8 Zeichen eingeben.",
                )
            return
        }
        if (newPassword != confirmPassword) {
            _state.value =
                AccountSettingsState(
                    message = "Die neuen Passwörter stimmen nicht überein.",
                )
            return
        }
        val ticket = accounts.capture()

        if (_state.value.saving) return
        viewModelScope.launch {
            if (!accounts.isCurrent(ticket)) return@launch
            val cookie = ticket.cookie
            if (cookie.isNullOrBlank()) {
                _state.value = AccountSettingsState(message = "Keine aktive Sitzung.")
                return@launch
            }

            _state.value = AccountSettingsState(saving = true)

            try {
                api.updateAccountPassword(currentPassword, newPassword, cookie)
                if (!accounts.isCurrent(ticket)) return@launch
                _state.value =
                    AccountSettingsState(
                        message = "Passwort erfolgreich geändert.",
                        success = true,
                    )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are shown only while the same cookie and epoch are still stored.
                if (!accounts.isCurrent(ticket)) return@launch
                _state.value =
                    AccountSettingsState(
                        message = e.message ?: "Passwort konnte nicht geändert werden.",
                    )
            }
        }
    }

    /** Clears the message and the success flag. */
    fun clearMessage() {
        // copy keeps the saving flag, so clearing the message during a request does not re-enable
        // submission.
        _state.value = _state.value.copy(message = null, success = false)
    }

    override fun onCleared() {
        // Unregisters the preference listener so that later session changes no longer reset this
        // cleared ViewModel's state.
        accounts.close()
        super.onCleared()
    }
}
