/*
 * Keeps a signed-in user's liked tracks, play history and playlists in a StateFlow that starts
 * from a local cache and is reconciled with the server. Each public action captures an
 * AccountGuard ticket, and its coroutine checks that ticket after every network call, dropping
 * results once the account changed or the view model was cleared. Revision counters and pending
 * sets let late responses leave newer local edits alone. Writes to one playlist run one at a time
 * under a per-playlist Mutex; after the last of them, a changed playlist and the library are
 * reloaded. Most state changes end with saveCache writing the state back to the local store.
 */
package com.telmetec.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LibraryViewModel @JvmOverloads constructor(application: Application, private val api: ApiClient = ApiClient()) : AndroidViewModel(application) {
    private val session = SessionStore(application)
    private val local = LibraryStore(application)
    /**
     * Read only for "session_epoch", which falls back to 0 when absent.
     */
    private val prefs = application.getSharedPreferences("obg_session_fast", Context.MODE_PRIVATE)

    // Revision counters let late network responses detect newer local changes made in the meantime.
    private var refreshRevision = 0L
    private var listRevision = 0L
    private var historyRevision = 0L
    private var writeRevision = 0L
    /**
     * Per-track counter, bumped on each local toggle and again when its response arrives;
     * refreshInternal compares it with a snapshot to find likes edited during the request.
     */
    private val likeRevisions = LinkedHashMap<String, Long>()
    /**
     * Per-playlist counter; a loadPlaylist result is applied only while the counter still holds
     * the value that load set, so any later bump cancels it.
     */
    private val readRevisions = LinkedHashMap<String, Long>()
    /**
     * One Mutex per playlist id, created on first use, so adds and deletes on the same playlist
     * reach the server one after another.
     */
    private val locks = LinkedHashMap<String, Mutex>()
    /**
     * Number of begun but unfinished writes per playlist; the id leaves playlistSaving only when
     * this reaches zero.
     */
    private val pendingCounts = LinkedHashMap<String, Int>()
    /**
     * Playlist/track pairs with an add in flight; adding the same pair again meanwhile is ignored.
     */
    private val pendingAdds = LinkedHashSet<Pair<String, String>>()
    /**
     * deleting holds ids with a delete in flight, deleted holds ids the server confirmed deleted,
     * and changed holds ids with a successful add still waiting to be reloaded.
     */
    private val deleting = LinkedHashSet<String>()
    private val deleted = LinkedHashSet<String>()
    private val changed = LinkedHashSet<String>()
    /**
     * Track ids per playlist as last written to the cache, used by saveCache for playlists whose
     * tracks are not loaded.
     */
    private var cachedIds: Map<String, List<String>> = emptyMap()
    /**
     * Last write error; shown as the state's error until a new write, an account switch or a clean
     * refresh clears it.
     */
    private var mutationMessage: String? = null
    /**
     * Must come after cachedIds: cachedState assigns cachedIds, and a later initializer would
     * reset it to empty.
     */
    private val mutable = MutableStateFlow(cachedState())
    val state: StateFlow<SyncedLibraryState> = mutable
    /**
     * When AccountGuard invokes this lambda, all per-account bookkeeping is dropped, and the
     * bumped revisions make in-flight refreshes discard their results before the state is reloaded
     * from the cache.
     */
    private val accounts = AccountGuard(application) {
        mutationMessage = null
        refreshRevision++
        listRevision++
        historyRevision++
        likeRevisions.clear(); readRevisions.clear(); locks.clear(); pendingCounts.clear()
        pendingAdds.clear(); deleting.clear(); deleted.clear(); changed.clear()
        mutable.value = cachedState()
    }

    /**
     * Loads the snapshot stored for the current cookie, remembers its playlist track ids and
     * builds a state from likes, history, summaries and the saved epoch, leaving all other fields
     * at their defaults.
     */
    private fun cachedState(): SyncedLibraryState {
        val snapshot = local.load(session.peekCookie())
        cachedIds = snapshot.playlists.associate { it.id to it.trackIds }
        return SyncedLibraryState(
            likedIds = snapshot.likedIds,
            historyIds = snapshot.historyIds,
            playlists = snapshot.playlists.map { PlaylistSummary(it.id, it.name, it.trackCount, it.cover) },
            sessionEpoch = prefs.getLong("session_epoch", 0L),
        )
    }

    /**
     * True only while the view model is not cleared and the ticket still belongs to the current
     * account.
     */
    private fun current(ticket: AccountGuard.Ticket): Boolean = !closed && accounts.isCurrent(ticket)
    private var closed = false

    fun refresh() = refreshInternal(clearWriteError = true)

    /**
     * clearWriteError is false when called from finishMutation, so a refresh started after a write
     * keeps that write's error.
     */
    private fun refreshInternal(clearWriteError: Boolean) {
        // Without a non-blank cookie nothing happens, not even the loading flag.
        val ticket = accounts.capture(); val cookie = ticket.cookie?.takeIf { it.isNotBlank() } ?: return
        val revision = ++refreshRevision
        val listRevisionStart = listRevision
        val historyRevisionStart = historyRevision
        val likeRevisionSnapshot = likeRevisions.toMap()
        val writeRevisionSnapshot = writeRevision
        // The write error may only be cleared if no like, playlist write or creation was in flight
        // when this refresh began.
        val clearWrite = clearWriteError && mutable.value.likeSaving.isEmpty() && mutable.value.playlistSaving.isEmpty() && !mutable.value.creatingPlaylist
        mutable.value = mutable.value.copy(loading = true, error = mutationMessage)
        viewModelScope.launch {
            if (!current(ticket)) return@launch
            // Both requests run concurrently; a failure of one does not stop the other from being
            // applied.
            val library = async { api.library(cookie) }; val playlists = async { api.playlists(cookie) }
            val libraryResult = library.await(); val playlistsResult = playlists.await()
            // A newer refresh or an account switch makes this result stale.
            if (!current(ticket) || revision != refreshRevision) return@launch
            val stable = mutable.value
            var next = stable
            libraryResult.getOrNull()?.let { loaded ->
                val likes = loaded.likes.toMutableSet()
                // Likes changed locally since the request started keep their local value.
                (likeRevisions.keys + likeRevisionSnapshot.keys + stable.likeSaving).forEach { likeId ->
                    val changed = likeRevisions[likeId] != likeRevisionSnapshot[likeId] ||
                        likeId in stable.likeSaving
                    // Example: track "a" is toggled to liked during the request, so
                    // likeRevisions["a"] is 1 while the snapshot has none; "a" counts as changed
                    // and stays liked even if the server list lacks it.
                    if (changed) if (likeId in stable.likedIds) likes += likeId else likes -= likeId
                }
                next = next.copy(
                    likedIds = likes,
                    historyIds = if (historyRevisionStart == historyRevision) loaded.history else stable.historyIds,
                )
            }
            // Server playlists are skipped if any create, add or delete began or finished since
            // the request started.
            if (listRevisionStart == listRevision) playlistsResult.getOrNull()?.let { loaded ->
                val summaries = loaded.filterNot { it.id in deleted }
                val ids = summaries.mapTo(HashSet()) { it.id }
                // Bumping the counter of playlists missing from the server list discards their
                // in-flight loads.
                readRevisions.keys.filterNot { it in ids }.forEach { readRevisions[it] = (readRevisions[it] ?: 0L) + 1L }
                next = next.copy(
                    playlists = summaries,
                    playlistLoading = next.playlistLoading.filterTo(LinkedHashSet()) { it in ids },
                    playlistTracks = next.playlistTracks.filterKeys { it in ids },
                    playlistErrors = next.playlistErrors.filterKeys { it in ids },
                )
            }
            val success = playlistsResult.isSuccess && libraryResult.isSuccess
            // A write begun during the refresh bumps writeRevision and keeps its error.
            if (clearWrite && success && writeRevision == writeRevisionSnapshot) mutationMessage = null
            // Both error messages, deduplicated and joined by newlines; null when both calls
            // succeeded.
            val message = listOfNotNull(libraryResult.exceptionOrNull()?.message, playlistsResult.exceptionOrNull()?.message)
                .distinct().joinToString("\n").takeIf { it.isNotBlank() }
            mutable.value = next.copy(loading = false, mutationRequiresRefresh = message == null && mutationMessage == null && next.likeSaving.isEmpty() && next.playlistSaving.isEmpty(), error = message ?: mutationMessage)
            saveCache(ticket)
        }
    }

    fun toggleLike(trackId: String) {
        val ticket = accounts.capture(); val cookie = ticket.cookie?.takeIf { it.isNotBlank() } ?: return
        // A track with a toggle in flight cannot be toggled again until it returns.
        if (trackId.isBlank() || trackId in mutable.value.likeSaving) return
        // The UI is updated optimistically before the server answers.
        mutationMessage = null; writeRevision++; val shouldLike = trackId !in mutable.value.likedIds
        likeRevisions[trackId] = (likeRevisions[trackId] ?: 0L) + 1L
        mutable.value = mutable.value.copy(
            likedIds = if (shouldLike) mutable.value.likedIds + trackId else mutable.value.likedIds - trackId,
            mutationRequiresRefresh = false,
            error = null,
            likeSaving = mutable.value.likeSaving + trackId,
        )
        saveCache(ticket)
        viewModelScope.launch {
            if (!current(ticket)) return@launch
            val result = api.likeToggle(trackId, cookie)
            if (!current(ticket)) return@launch
            // Bumping again on response makes a refresh sent while the toggle was pending keep
            // this confirmed value rather than its older server list.
            val revision = (likeRevisions[trackId] ?: 0L) + 1L; likeRevisions[trackId] = revision
            result.exceptionOrNull()?.message?.let { mutationMessage = it }
            // On failure the toggle is assumed not applied: with shouldLike true, actual becomes
            // false and the track is removed again; on success the server's value wins.
            val actual = result.getOrNull() ?: !shouldLike
            mutable.value = mutable.value.copy(
                likedIds = if (actual) mutable.value.likedIds + trackId else mutable.value.likedIds - trackId,
                likeSaving = mutable.value.likeSaving - trackId,
                mutationRequiresRefresh = result.isSuccess && mutationMessage == null &&
                    mutable.value.likeSaving.none { it != trackId } && mutable.value.playlistSaving.isEmpty(),
                error = mutationMessage,
            )
            saveCache(ticket)
        }
    }

    /**
     * Works only locally: no network call is made, the history is just reordered and cached.
     */
    fun recordStream(trackId: String) {
        val ticket = accounts.capture(); ticket.cookie?.takeIf { it.isNotBlank() } ?: return
        if (trackId.isBlank()) return
        // Stops an in-flight refresh from replacing the local history.
        historyRevision++
        mutable.value = mutable.value.copy(historyIds = (listOf(trackId) + mutable.value.historyIds.filterNot { it == trackId }).take(30))
        saveCache(ticket)
    }

    fun createPlaylist(name: String, onCreated: (PlaylistSummary?) -> Unit = {}) {
        val ticket = accounts.capture(); val cookie = ticket.cookie?.takeIf { it.isNotBlank() }
        // Names are trimmed and limited to 180 characters.
        val value = name.trim().take(180)
        if (value.isBlank()) return onCreated(null)
        // While another creation is running, the call returns without invoking onCreated.
        if (mutable.value.creatingPlaylist) return
        if (cookie == null) {
            mutable.value = mutable.value.copy(error = "Bitte zuerst anmelden.")
            return onCreated(null)
        }
        // Bumping listRevision makes an in-flight refresh skip its playlist result, which would
        // lack the new playlist.
        mutationMessage = null; writeRevision++; listRevision++
        mutable.value = mutable.value.copy(creatingPlaylist = true, mutationRequiresRefresh = false, error = null)
        viewModelScope.launch {
            if (!current(ticket)) return@launch
            val result = api.createPlaylist(value, cookie)
            if (!current(ticket)) return@launch
            // Bumped again on response so a refresh begun during the call also skips its
            // playlists.
            listRevision++
            result.exceptionOrNull()?.message?.let { mutationMessage = it }
            val created = result.getOrNull()
            mutable.value = mutable.value.copy(
                creatingPlaylist = false,
                playlists = created?.let { listOf(it) + mutable.value.playlists.filterNot { item -> item.id == it.id } } ?: mutable.value.playlists,
                mutationRequiresRefresh = result.isSuccess && mutationMessage == null &&
                    mutable.value.likeSaving.isEmpty() && mutable.value.playlistSaving.isEmpty(),
                error = mutationMessage,
            )
            saveCache(ticket)
            // Receives null on failure; never called if the account changed while waiting.
            onCreated(created)
        }
    }

    /**
     * Runs synchronously before the write is launched, so playlistSaving shows immediately and any
     * in-flight load of this playlist is dropped by the readRevisions bump.
     */
    private fun beginMutation(playlistId: String) {
        mutationMessage = null; writeRevision++; listRevision++
        readRevisions[playlistId] = (readRevisions[playlistId] ?: 0L) + 1L
        pendingCounts[playlistId] = (pendingCounts[playlistId] ?: 0) + 1
        mutable.value = mutable.value.copy(
            mutationRequiresRefresh = false,
            error = null,
            playlistSaving = mutable.value.playlistSaving + playlistId,
            playlistLoading = mutable.value.playlistLoading - playlistId,
            playlistErrors = mutable.value.playlistErrors - playlistId,
        )
    }

    private fun finishMutation(playlistId: String, ticket: AccountGuard.Ticket) {
        if (!current(ticket)) return
        listRevision++
        val remaining = (pendingCounts[playlistId] ?: 1) - 1
        if (remaining > 0) { pendingCounts[playlistId] = remaining; return }
        pendingCounts.remove(playlistId)
        mutable.value = mutable.value.copy(playlistSaving = mutable.value.playlistSaving - playlistId)
        if (playlistId in changed) {
            changed -= playlistId
            // Reloads happen only after the last pending write, only if an add succeeded and the
            // playlist is not deleted or being deleted.
            if (playlistId !in deleted && playlistId !in deleting) { loadPlaylist(playlistId); refreshInternal(false) }
        }
    }

    fun addToPlaylist(playlistId: String, trackId: String) {
        val ticket = accounts.capture(); val cookie = ticket.cookie?.takeIf { it.isNotBlank() } ?: return
        if (playlistId.isBlank() || trackId.isBlank() || playlistId in deleted || playlistId in deleting) return
        // Pair already queued: the duplicate request is dropped before any bookkeeping.
        val key = playlistId to trackId; if (!pendingAdds.add(key)) return
        val lock = locks.getOrPut(playlistId) { Mutex() }
        beginMutation(playlistId)
        viewModelScope.launch {
            try {
                lock.withLock {
                    // An add queued behind a successful delete of the same playlist is skipped
                    // here.
                    if (!current(ticket) || playlistId in deleted) return@withLock
                    val result = api.addToPlaylist(playlistId, trackId, cookie)
                    if (!current(ticket)) return@withLock
                    if (result.isSuccess) changed += playlistId
                    else {
                        mutationMessage = result.exceptionOrNull()?.message ?: "Playlist-Änderung nicht bestätigt. Bitte aktualisieren."
                        mutable.value = mutable.value.copy(mutationRequiresRefresh = false, error = mutationMessage)
                    }
                }
            } finally { if (current(ticket)) { pendingAdds -= key; finishMutation(playlistId, ticket) } }
        }
    }

    fun deletePlaylist(playlistId: String) {
        val ticket = accounts.capture(); val cookie = ticket.cookie?.takeIf { it.isNotBlank() } ?: return
        // deleting.add rejects a second delete while one is in flight.
        if (playlistId.isBlank() || playlistId in deleted || !deleting.add(playlistId)) return
        val lock = locks.getOrPut(playlistId) { Mutex() }
        beginMutation(playlistId)
        viewModelScope.launch {
            try {
                lock.withLock {
                    if (!current(ticket)) return@withLock
                    val result = api.deletePlaylist(playlistId, cookie)
                    if (!current(ticket)) return@withLock
                    if (result.isSuccess) {
                        // Removing the id from changed keeps finishMutation from reloading a
                        // playlist that no longer exists.
                        deleted += playlistId; changed -= playlistId; cachedIds = cachedIds - playlistId
                        mutable.value = mutable.value.copy(
                            playlists = mutable.value.playlists.filterNot { it.id == playlistId },
                            playlistTracks = mutable.value.playlistTracks - playlistId,
                            playlistErrors = mutable.value.playlistErrors - playlistId,
                            mutationRequiresRefresh = mutationMessage == null && mutable.value.likeSaving.isEmpty() &&
                                mutable.value.playlistSaving.none { it != playlistId },
                            error = mutationMessage,
                        )
                        saveCache(ticket)
                    } else {
                        mutationMessage = result.exceptionOrNull()?.message ?: "Löschen nicht bestätigt. Bitte aktualisieren."
                        mutable.value = mutable.value.copy(mutationRequiresRefresh = false, error = mutationMessage)
                    }
                }
            } finally { if (current(ticket)) { deleting -= playlistId; finishMutation(playlistId, ticket) } }
        }
    }

    fun loadPlaylist(playlistId: String) {
        val ticket = accounts.capture(); val cookie = ticket.cookie?.takeIf { it.isNotBlank() } ?: return
        // Loads during writes are skipped; finishMutation reloads afterwards if an add succeeded.
        if (playlistId.isBlank() || playlistId in deleted || playlistId in mutable.value.playlistSaving) return
        val revision = (readRevisions[playlistId] ?: 0L) + 1L; readRevisions[playlistId] = revision
        mutable.value = mutable.value.copy(
            playlistLoading = mutable.value.playlistLoading + playlistId,
            playlistErrors = mutable.value.playlistErrors - playlistId,
        )
        viewModelScope.launch {
            if (!current(ticket)) return@launch
            val result = api.playlist(playlistId, cookie)
            // A newer load, a write beginning or a deletion since the request makes this result
            // stale.
            if (!current(ticket) || readRevisions[playlistId] != revision || playlistId in deleted) return@launch
            val loaded = result.getOrNull()
            val updated = mutable.value
            mutable.value = updated.copy(
                playlistLoading = updated.playlistLoading - playlistId,
                playlistTracks = loaded?.let { updated.playlistTracks + (playlistId to it.tracks) } ?: updated.playlistTracks,
                playlistErrors = if (loaded != null) updated.playlistErrors - playlistId else {
                    updated.playlistErrors + (playlistId to (result.exceptionOrNull()?.message ?: "Playlist konnte nicht geladen werden."))
                },
                mutationRequiresRefresh = result.isSuccess && mutationMessage == null,
                error = mutationMessage,
            )
            // Only successful loads change cached track ids, so failures are not written.
            if (loaded != null) saveCache(ticket)
        }
    }

    /**
     * Does nothing once the ticket is stale, so one account's state is never stored under
     * another's cookie.
     */
    private fun saveCache(ticket: AccountGuard.Ticket) {
        if (!current(ticket)) return
        val state = mutable.value
        // Playlists whose tracks are not loaded keep the track ids from the previous cache.
        val playlists = state.playlists.map { summary ->
            UserPlaylist(summary.id, summary.name, state.playlistTracks[summary.id]?.map(Track::id) ?: cachedIds[summary.id].orEmpty(), summary.trackCount, summary.cover)
        }
        // Kept in step with what was stored so later saves keep the track ids of playlists still
        // not loaded.
        cachedIds = playlists.associate { it.id to it.trackIds }
        local.save(LibrarySnapshot(state.likedIds, state.historyIds, playlists), ticket.cookie)
    }

    /**
     * closed makes current() false for any coroutine or finally block that still resumes
     * afterwards.
     */
    override fun onCleared() { closed = true; accounts.close(); super.onCleared() }
}
