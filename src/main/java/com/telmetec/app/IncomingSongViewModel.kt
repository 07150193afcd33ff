/*
 * Turns a shared song link, from an intent or a restored URL, into a resolved track held in an
 * open dialog state. offer stores the link and bumps revision, and load resolves it in a coroutine
 * and publishes the result into the state flow. close, retry, newer offers and onCleared also bump
 * revision, so a stale result is discarded. choose and chooseArtist read only a finished, open
 * state and then close it.
 */
package com.telmetec.app

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class IncomingSongViewModel @JvmOverloads constructor(application: Application, private val api: ApiClient = ApiClient()): AndroidViewModel(application) {
 /**
  * offer also sets initialized, so restore does nothing once an intent has already been accepted,
  * and runs at most once otherwise.
  */
 private var initialized = false; private var revision = 0L; private var target: SharedSongLink? = null; private var selected: Track? = null
 private val mutable = MutableStateFlow(IncomingSongState()); val state: StateFlow<IncomingSongState> = mutable

 fun accept(intent: Intent) { if (intent.action !in listOf(Intent.ACTION_VIEW, Intent.ACTION_SEND)) return; offer(SharedSongLinks.fromIntent(intent)) }
 /**
  * waitForLogin runs after offer because offer replaces the state with a fresh one; load copies
  * the flag forward when it publishes its result.
  */
 fun restore(url: String?, waitingForLogin: Boolean = false) { if (initialized) return; initialized = true; url?.let { offer(SharedSongLinks.parse(it)); if (waitingForLogin) waitForLogin() } }
 fun waitForLogin() { mutable.value = state.value.copy(waitingForLogin = true) }
 /**
  * Returns the loaded track only while the dialog is open, not loading, and the id matches; it is
  * remembered for selectedGuestTrack and the dialog closes.
  */
 fun choose(id: String): Track? = state.value.takeIf { it.open && !it.loading }?.track?.takeIf { it.id == id }?.also { selected = it; close() }
 fun chooseArtist(id: String): Track? = state.value.takeIf { it.open && !it.loading }?.track?.takeIf { it.id == id && (it.ownerId.isNotBlank() || it.artist.isNotBlank()) }?.also { close() }
 fun selectedGuestTrack(id: String?): Track? = selected?.takeIf { it.id == id }
 /**
  * Null once closed, so the saved instance state carries only links still on screen.
  */
 fun pendingUrl(): String? = if (state.value.open) target?.canonical() else null
 private fun offer(link: SharedSongLink?) { initialized = true; revision += 1; target = link; mutable.value = IncomingSongState(); if (link == null) mutable.value = IncomingSongState(open = true, message = "Dieser Link enthält keinen unterstützten OBG-STREAM-Song.") else load(link) }
 fun retry() { if (!state.value.open) return; target?.let { revision += 1; load(it) } }
 // Results are dropped once revision has moved on (newer request, close or clear).
 private fun load(link: SharedSongLink) { val request = revision; mutable.value = IncomingSongState(open = true, loading = true, waitingForLogin = state.value.waitingForLogin)
  viewModelScope.launch { val catalog = api.tracks(null)
   if (request != revision) return@launch
   // Exactly one catalog match wins. Two or more fail as ambiguous, with retry enabled. No match,
   // including a failed catalog call mapped to an empty list, falls back to sharedSong, and that
   // track must still match the link.
   val matched = catalog.getOrDefault(emptyList()).filter(link::matches); val resolved = when { matched.size == 1 -> Result.success(matched.single()); matched.size > 1 -> Result.failure(IllegalStateException("Der Songlink ist nicht eindeutig.")); else -> api.sharedSong(link.slug, link.artist, link.id).mapCatching { track -> check(link.matches(track)) { "Der Song konnte nicht eindeutig zugeordnet werden." }; track } }
   if (request != revision) return@launch
   mutable.value = IncomingSongState(open = true, track = resolved.getOrNull(), message = resolved.exceptionOrNull()?.message, canRetry = resolved.isFailure, waitingForLogin = state.value.waitingForLogin)
  }
 }
 /**
  * The revision bump drops any load still in flight; the track stays in the state.
  */
 fun close() { revision += 1; mutable.value = state.value.copy(open = false, loading = false, message = null, canRetry = false, waitingForLogin = false) }
 override fun onCleared() { revision += 1; super.onCleared() }
}
