/*
 * Loads an artist's albums plus a shared album-to-track membership list, then builds album detail
 * rows from that membership, publishing everything through one state flow. loadArtist fetches both
 * lists in parallel and resets any open detail; open reuses cached membership or fetches it again.
 * Each coroutine checks an account ticket and two revision counters, and drops its result if a
 * newer load, close, clear or account change happened meanwhile. clear is passed to AccountGuard
 * as its callback.
 */
package com.telmetec.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AlbumViewModel @JvmOverloads constructor(
    application: Application,
    private val api: ApiClient = ApiClient()
) : AndroidViewModel(application) {
    // Revisions let late coroutine results detect that a newer artist or album request superseded them.
    private var artistRevision = 0L
    private var detailRevision = 0L
    /**
     * Cached membership for the current artist; null means not loaded or failed, which makes open
     * fetch it again.
     */
    private var membership: List<AlbumTrackRef>? = null
    private val mutable = MutableStateFlow(AlbumState())
    val state: StateFlow<AlbumState> = mutable
    private val accounts = AccountGuard(application) { clear() }

    fun loadArtist(userId: String, name: String) {
        val ticket = accounts.capture()
        val generation = ++artistRevision
        // Bumping the detail revision as well discards any pending open from the previous artist.
        detailRevision += 1L
        membership = null
        mutable.value = AlbumState(loading = true)
        viewModelScope.launch {
            // This check runs before the requests, so a launch overtaken by a newer call never
            // reaches the network.
            if (!accounts.isCurrent(ticket) || generation != artistRevision) return@launch
            // Both requests run concurrently and return Result values, so one failing still leaves
            // the other usable.
            val (collections, references) = coroutineScope {
                val collections = async { api.albums(ticket.cookie) }
                val references = async { api.albumMembership(ticket.cookie) }
                collections.await() to references.await()
            }
            if (!accounts.isCurrent(ticket) || generation != artistRevision) return@launch
            membership = references.getOrNull()
            val catalog = AlbumCatalog.forArtist(collections.getOrNull().orEmpty(), userId, name)
            mutable.value = AlbumState(
                albums = catalog,
                albumTrackIds = idsFor(catalog),
                message = collections.exceptionOrNull()?.message
                    ?: references.exceptionOrNull()?.let {
                        "Trackzuordnung konnte nicht geladen werden. Albumdetails bitte erneut öffnen."
                    }
            )
        }
    }

    fun open(album: AlbumCollection, knownTracks: List<Track>, forceRefresh: Boolean = false) {
        val ticket = accounts.capture()
        // Ignores albums missing from the current catalog, such as one left over from a previous
        // artist.
        if (mutable.value.albums.none { it.id == album.id }) return
        val artistGeneration = artistRevision
        val generation = ++detailRevision
        // Copies the caller's list, so later changes to it don't alter rows built in the
        // coroutine.
        val tracks = knownTracks.toList()
        if (forceRefresh) membership = null
        mutable.value = mutable.value.copy(
            selected = album,
            detailLoading = membership == null,
            detailError = null,
            rows = membership?.let { AlbumCatalog.rows(album, it, tracks) }.orEmpty()
        )
        if (membership != null) return
        viewModelScope.launch {
            if (!accounts.isCurrent(ticket) || artistGeneration != artistRevision || generation != detailRevision) return@launch
            val result = api.albumMembership(ticket.cookie)
            if (!accounts.isCurrent(ticket) || artistGeneration != artistRevision || generation != detailRevision) return@launch
            membership = result.getOrNull()
            mutable.value = mutable.value.copy(
                albumTrackIds = idsFor(mutable.value.albums),
                detailLoading = false,
                detailError = result.exceptionOrNull()?.message,
                message = if (result.isSuccess) null else mutable.value.message,
                rows = membership?.let { AlbumCatalog.rows(album, it, tracks) }.orEmpty()
            )
        }
    }

    fun closeAlbum() {
        // Invalidates an in-flight open so its result cannot refill rows after closing.
        detailRevision += 1L
        mutable.value = mutable.value.copy(selected = null, detailLoading = false, detailError = null, rows = emptyList())
    }

    fun clear() {
        artistRevision += 1L
        detailRevision += 1L
        membership = null
        mutable.value = AlbumState()
    }

    /**
     * Example: albums {a1} and membership (a1,t1), (a2,t2), (a1,t3) give {t1, t3}; null membership
     * gives an empty set.
     */
    private fun idsFor(albums: List<AlbumCollection>): Set<String> {
        val current = albums.mapTo(mutableSetOf()) { it.id }
        return membership.orEmpty().filter { it.albumId in current }.mapTo(mutableSetOf()) { it.trackId }
    }

    override fun onCleared() {
        accounts.close()
        super.onCleared()
    }
}
