/*
 * Holds the state of a message screen with four areas (conversations, people search, a private
 * thread and a community feed) and loads or sends data through the repository on the view model
 * scope. Each user action replaces or copies a single state flow, and each network call is tagged
 * with an account ticket and a revision counter. A result is applied only if both are still
 * current, so late answers from an old account or an older request cannot overwrite newer state. A
 * write that succeeds starts a silent refresh to reload the current area.
 */
package com.telmetec.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MessageCenterViewModel @JvmOverloads constructor(
    application: Application,
    private val repository: MessageCenterRepository = MessageCenterRepository()
) : AndroidViewModel(application) {

    // Results of requests started before a newer read or write are dropped.
    private var readRevision = 0L
    private var writeRevision = 0L
    private val mutable = MutableStateFlow(OBGMessagesState())
    val state: StateFlow<OBGMessagesState> = mutable
    /**
     * The guard's callback bumps both counters and clears the whole state, so any request still
     * running sees a stale revision and drops its result.
     */
    private val accounts = AccountGuard(application) {
        readRevision += 1L
        writeRevision += 1L
        mutable.value = OBGMessagesState()
    }

    /**
     * Example: a refresh takes revision 5, then updateSearch raises readRevision to 6; when the
     * refresh returns, 5 != 6 and its result is ignored.
     */
    private fun current(ticket: AccountGuard.Ticket, revision: Long): Boolean =
        accounts.isCurrent(ticket) && revision == readRevision

    fun open() = setArea(OBGMessageArea.CONVERSATIONS)

    fun setArea(area: OBGMessageArea) {
        accounts.capture()
        // Bumping here drops older reads even before refresh takes its own, higher revision.
        readRevision += 1L
        mutable.value = OBGMessagesState(area = area)
        refresh()
    }

    fun openThread(person: OBGChatPerson) {
        if (person.id.isBlank()) return
        accounts.capture()
        readRevision += 1L
        mutable.value = OBGMessagesState(
            area = OBGMessageArea.PRIVATE,
            selected = person
        )
        refresh()
    }

    fun updateSearch(value: String) {
        accounts.capture()
        readRevision += 1L
        // Search changes do not reload on their own; the people list is emptied and any pending
        // read is voided until refresh is called.
        mutable.value = mutable.value.copy(search = value.take(100), people = emptyList(), error = null)
    }

    fun updateDraft(value: String) {
        val limit = if (state.value.area == OBGMessageArea.COMMUNITY) 1_000 else 2_000
        mutable.value = mutable.value.copy(draft = value.take(limit), error = null)
    }

    fun refresh(silent: Boolean = false) {
        val ticket = accounts.capture()
        val snapshot = state.value
        val cookie = ticket.cookie
        // Without a cookie the state is replaced outright, so the chosen area and selection are
        // lost as well.
        if (cookie.isNullOrBlank()) {
            mutable.value = OBGMessagesState(error = "Bitte melde dich für Nachrichten an.")
            return
        }

        readRevision += 1L
        val revision = readRevision
        if (!silent) mutable.value = snapshot.copy(loading = true, error = null)

        viewModelScope.launch {
            val outcome = when (snapshot.area) {
                OBGMessageArea.CONVERSATIONS -> repository.conversations(cookie).map {
                    snapshot.copy(conversations = it)
                }

                OBGMessageArea.PEOPLE -> repository.users(snapshot.search, cookie).map {
                    snapshot.copy(people = it)
                }

                OBGMessageArea.PRIVATE -> {
                    val id = snapshot.selected?.id
                    if (id.isNullOrBlank()) {
                        Result.failure(IllegalStateException("Kein Chat gewählt."))
                    } else {
                        repository.thread(id, cookie).map { thread ->
                            snapshot.copy(thread = thread, selected = thread.person)
                        }
                    }
                }

                OBGMessageArea.COMMUNITY -> repository.community(cookie).map {
                    snapshot.copy(community = it)
                }
            }

            if (!current(ticket, revision)) return@launch
            outcome.onSuccess {
                val latest = mutable.value
                // Search, draft and sending are taken from the live state because the user may
                // have typed or sent while the request ran.
                mutable.value = it.copy(search = latest.search, draft = latest.draft, loading = false, sending = latest.sending, error = null)
            }.onFailure {
                // A silent refresh only shows its error when no error is already shown; a normal
                // refresh always does.
                if (!silent || state.value.error == null) {
                    mutable.value = mutable.value.copy(
                        loading = false,
                        error = it.message ?: "Nachrichten konnten nicht geladen werden."
                    )
                }
            }
        }
    }

    fun send() {
        val ticket = accounts.capture()
        val snapshot = mutable.value
        // A send already running or an empty draft is ignored, and only the private and community
        // areas can send.
        if (snapshot.sending || snapshot.draft.isBlank()) return
        val cookie = ticket.cookie ?: return
        val body = snapshot.draft.trim()
        val selectedId = snapshot.selected?.id
        if (snapshot.area != OBGMessageArea.PRIVATE && snapshot.area != OBGMessageArea.COMMUNITY) return
        writeRevision += 1L
        val write = writeRevision
        mutable.value = snapshot.copy(sending = true, error = null)

        viewModelScope.launch {
            val sent = if (snapshot.area == OBGMessageArea.PRIVATE) {
                selectedId?.let { repository.sendPrivate(it, body, cookie) }
                    ?: Result.failure(IllegalStateException("Empfänger fehlt."))
            } else {
                repository.sendCommunity(body, cookie)
            }
            // The write is dropped if the account changed, a newer send started, or the user moved
            // to another area or thread meanwhile.
            if (!accounts.isCurrent(ticket) || write != writeRevision) return@launch
            if (mutable.value.area != snapshot.area) return@launch
            if (snapshot.area == OBGMessageArea.PRIVATE && mutable.value.selected?.id != selectedId) return@launch
            sent.onSuccess {
                mutable.value = mutable.value.copy(
                    draft = if (mutable.value.draft.trim() == body) "" else mutable.value.draft,
                    sending = false,
                    error = null
                )
                refresh(silent = true)
            }.onFailure {
                mutable.value = mutable.value.copy(
                    sending = false,
                    error = it.message ?: "Nachricht konnte nicht gesendet werden."
                )
            }
        }
    }

    override fun onCleared() {
        // Closing the guard ends its work tied to this view model before the scope is cancelled.
        accounts.close()
        super.onCleared()
    }
}
