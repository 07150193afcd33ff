/*
 * Backs an artist studio screen: it checks inputs, runs release uploads, profile and media saves,
 * Top-100 picks, admin user lists and stats requests in viewModelScope, and publishes every
 * outcome through one ArtistStudioState flow. Each action captures the account session from
 * AccountGuard before launching, then calls isCurrent again after each suspending network call, so
 * a result that arrives after an account switch is dropped instead of written into the new
 * account's state. Upload-style actions share the uploading flag as a busy lock and return at once
 * while it is set. Network work goes through ApiClient, ArtistUploadClient and ArtistMediaClient,
 * and each result ends as a Result or an ok/message pair that is copied into state.
 */
package com.telmetec.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ArtistStudioViewModel @JvmOverloads constructor(
    application: Application,
    private val api: ApiClient = ApiClient()
) : AndroidViewModel(application) {
    /**
     * Release uploads and media uploads each get their own client, both built from the same
     * content resolver and cache directory.
     */
    private val uploader = ArtistUploadClient(application.contentResolver, application.cacheDir)
    private val mediaClient = ArtistMediaClient(application.contentResolver, application.cacheDir)
    private val _state = MutableStateFlow(ArtistStudioState())
    val state: StateFlow<ArtistStudioState> = _state
    /**
     * The lambda given to AccountGuard swaps the whole state for a fresh default ArtistStudioState
     * whenever the guard calls it, so no field from the earlier account survives.
     */
    private val accounts = AccountGuard(application) { _state.value = ArtistStudioState() }

    /**
     * A null uri gives null without calling the uploader, and so does a size the uploader cannot
     * find.
     */
    fun fileSize(uri: Uri?): Long? = uri?.let(uploader::sizeOf)

    /**
     * The session is captured on the caller's thread before the uploading check, so it reflects
     * the account active at the moment of the tap.
     */
    fun uploadSingle(request: SingleReleaseUpload, onSuccess: () -> Unit) {
        val session = accounts.capture()
        if (_state.value.uploading) return
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            if (cookie.isNullOrBlank()) {
                // Failures and progress here build a new ArtistStudioState instead of copying,
                // which resets the loaded profile, Top-100 choices, stats and admin users to their
                // defaults.
                _state.value = ArtistStudioState(error = "Keine aktive OBG STREAM Sitzung.")
                return@launch
            }
            // Audio and cover files are limited to 10 MB each
            val audioSize = uploader.sizeOf(request.audioUri)
            // An unknown size (null) counts as 0 and is not rejected here.
            if ((audioSize ?: 0L) > ArtistUploadClient.MAX_FILE_BYTES) {
                _state.value = ArtistStudioState(error = "MP3 ist zu groß. Maximal 10 MB.")
                return@launch
            }
            // A missing cover is allowed; only a present cover whose size is known and above the
            // limit is rejected.
            val coverSize = request.coverUri?.let(uploader::sizeOf)
            if ((coverSize ?: 0L) > ArtistUploadClient.MAX_FILE_BYTES) {
                _state.value = ArtistStudioState(error = "Cover ist zu groß. Maximal 10 MB.")
                return@launch
            }

            _state.value = ArtistStudioState(uploading = true, message = "Release wird sicher zu OBG STREAM übertragen…")
            // The lambda lets the uploader ask during the transfer whether the session is still
            // current, so it can stop early after an account switch.
            val result = uploader.uploadSingle(request, cookie) { accounts.isCurrent(session) }
            if (!accounts.isCurrent(session)) return@launch
            // The server message goes into error in both outcomes; success is what tells the UI
            // whether it reports a failure or a confirmation.
            _state.value = ArtistStudioState(error = result.message, success = result.ok)
            if (result.ok) onSuccess()
        }
    }

    fun uploadAlbum(request: AlbumReleaseUpload, onSuccess: () -> Unit) {
        val session = accounts.capture()
        if (_state.value.uploading) return
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            if (cookie.isNullOrBlank()) {
                _state.value = ArtistStudioState(error = "Keine aktive OBG STREAM Sitzung.")
                return@launch
            }
            // The count must be between 1 and 20 inclusive: 0 or 21 tracks are rejected, and 20
            // pass.
            if (request.trackUris.isEmpty() || request.trackUris.size > 20) {
                _state.value = ArtistStudioState(error = "Bitte 1 bis 20 Tracks auswählen.")
                return@launch
            }
            // firstOrNull stops at the first oversized track, and tracks of unknown size count as
            // 0, as in uploadSingle.
            val invalidTrack = request.trackUris.firstOrNull { (uploader.sizeOf(it) ?: 0L) > ArtistUploadClient.MAX_FILE_BYTES }
            if (invalidTrack != null) {
                _state.value = ArtistStudioState(error = "Mindestens eine MP3 ist größer als 10 MB.")
                return@launch
            }
            if ((request.coverUri?.let(uploader::sizeOf) ?: 0L) > ArtistUploadClient.MAX_FILE_BYTES) {
                _state.value = ArtistStudioState(error = "Cover ist zu groß. Maximal 10 MB.")
                return@launch
            }
            // The progress text uses the track count, for example 12 selected files give "12
            // Tracks werden zu OBG STREAM übertragen…".
            _state.value = ArtistStudioState(uploading = true, message = "${request.trackUris.size} Tracks werden zu OBG STREAM übertragen…")
            val result = uploader.uploadAlbum(request, cookie) { accounts.isCurrent(session) }
            if (!accounts.isCurrent(session)) return@launch
            _state.value = ArtistStudioState(error = result.message, success = result.ok)
            if (result.ok) onSuccess()
        }
    }


    /**
     * This does not check the uploading flag, and the cookie is passed on unchecked, so it may be
     * null or blank when the API is called.
     */
    fun loadArtistProfile(userId: String) {
        val session = accounts.capture()
        viewModelScope.launch {
            if (!accounts.isCurrent(session) || userId.isBlank()) return@launch
            val cookie = session.cookie
            // From here on state is copied, not rebuilt, so other loaded data stays while only the
            // profile fields change.
            _state.value = _state.value.copy(artistLoading = true)
            api.artistProfile(userId, cookie).onSuccess { profile ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(artistProfile = profile, artistLoading = false)
            }.onFailure { error ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(artistLoading = false, error = error.message ?: "Artist-Profil konnte nicht geladen werden.")
            }
        }
    }

    /**
     * The confirmation after a save is also stored in error with success set to true, and the
     * saved profile is written into state as it was sent, without a reload.
     */
    fun saveArtistProfile(profile: ArtistProfile) {
        val session = accounts.capture()
        if (_state.value.uploading) return
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            if (cookie.isNullOrBlank()) {
                _state.value = _state.value.copy(error = "Keine aktive OBG STREAM Sitzung.", success = false)
                return@launch
            }
            _state.value = _state.value.copy(uploading = true, message = "Artist-Profil wird gespeichert…", error = null, success = false)
            api.saveArtistProfile(profile, cookie).onSuccess {
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(uploading = false, message = null, artistProfile = profile, success = true, error = "Artist-Profil gespeichert.")
            }.onFailure { error ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(uploading = false, message = null, success = false, error = error.message ?: "Artist-Profil konnte nicht gespeichert werden.")
            }
        }
    }

    /**
     * Any type other than "avatar" is treated as the header for both the progress text and the
     * confirmation.
     */
    fun uploadArtistMedia(type: String, uri: Uri, userId: String) {
        val session = accounts.capture()
        if (_state.value.uploading) return
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            if (cookie.isNullOrBlank()) {
                _state.value = _state.value.copy(error = "Keine aktive OBG STREAM Sitzung.", success = false)
                return@launch
            }
            _state.value = _state.value.copy(uploading = true, message = if (type == "avatar") "Profilbild wird gespeichert…" else "Header wird gespeichert…", error = null, success = false)
            // The lambda passed last lets the media client keep checking that the session is still
            // current while it uploads.
            mediaClient.upload(type, uri, cookie) { accounts.isCurrent(session) }.onSuccess {
                if (accounts.isCurrent(session)) {
                    _state.value = _state.value.copy(uploading = false, message = null, success = true, error = if (type == "avatar") "Profilbild gespeichert." else "Header gespeichert.")
                    // After a successful upload the profile is reloaded for userId, so the state
                    // holds whatever image data the server now returns.
                    loadArtistProfile(userId)
                }
            }.onFailure { error ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(uploading = false, message = null, success = false, error = error.message ?: "Bild konnte nicht gespeichert werden.")
            }
        }
    }

    fun loadTop100Choices() {
        val session = accounts.capture()
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            // With no cookie this returns quietly and sets no error, unlike the save actions.
            if (cookie.isNullOrBlank()) return@launch
            _state.value = _state.value.copy(top100Loading = true)
            api.artistTop100LiveChoices(cookie).onSuccess { choices ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(top100Choices = choices, top100Loading = false)
            }.onFailure { error ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(top100Loading = false, success = false, error = error.message ?: "Top-100-Auswahl konnte nicht geladen werden.")
            }
        }
    }

    fun saveTop100Choices(trackIds: List<String>) {
        // Duplicates are removed before the limit check: ["a","b","a","c"] becomes three ids and
        // passes, while four distinct ids are rejected right away, with no session captured and no
        // coroutine started.
        val normalized = trackIds.distinct()
        if (normalized.size > 3) {
            _state.value = _state.value.copy(error = "Im LIVE-Modus können maximal 3 Songs ausgewählt werden.", success = false)
            return
        }
        val session = accounts.capture()
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            if (cookie.isNullOrBlank()) {
                _state.value = _state.value.copy(error = "Keine aktive OBG STREAM Sitzung.", success = false)
                return@launch
            }
            // Saving uses its own top100Saving flag, not uploading, so it does not block uploads
            // and uploads do not block it.
            _state.value = _state.value.copy(top100Saving = true, error = null, success = false)
            api.saveArtistTop100LiveChoices(normalized, cookie).onSuccess { saved ->
                if (accounts.isCurrent(session)) {
                    // The count shown is the size of the list the server returned, for example "2
                    // / 3 Top-100-Songs gespeichert.", and the choices are then reloaded from the
                    // server.
                    _state.value = _state.value.copy(top100Saving = false, success = true, error = "${saved.size} / 3 Top-100-Songs gespeichert.")
                    loadTop100Choices()
                }
            }.onFailure { error ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(top100Saving = false, success = false, error = error.message ?: "Top-100-Auswahl konnte nicht gespeichert werden.")
            }
        }
    }

    /**
     * Loads the admin user list into state; a missing cookie returns quietly, and a failure clears
     * the loading flag and stores an error text.
     */
    fun loadAdminUsers() {
        val session = accounts.capture()
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            if (cookie.isNullOrBlank()) return@launch
            _state.value = _state.value.copy(adminUsersLoading = true)
            api.adminUsers(cookie).onSuccess { users ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(adminUsers = users, adminUsersLoading = false)
            }.onFailure { error ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(adminUsersLoading = false, error = error.message ?: "Nutzerübersicht konnte nicht geladen werden.")
            }
        }
    }

    /**
     * Loads the user's stats into state; a missing cookie returns quietly.
     */
    fun loadStats() {
        val session = accounts.capture()
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            if (cookie.isNullOrBlank()) return@launch
            _state.value = _state.value.copy(statsLoading = true)
            api.myStats(cookie).onSuccess { stats ->
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(myStats = stats, statsLoading = false)
            }.onFailure {
                // A failed stats load only clears the loading flag and leaves error untouched, so
                // it stays silent in the UI.
                if (accounts.isCurrent(session)) _state.value = _state.value.copy(statsLoading = false)
            }
        }
    }

    fun updateRelease(request: ReleaseEditRequest, onSuccess: () -> Unit) {
        val session = accounts.capture()
        if (_state.value.uploading) return
        viewModelScope.launch {
            if (!accounts.isCurrent(session)) return@launch
            val cookie = session.cookie
            if (cookie.isNullOrBlank()) {
                _state.value = _state.value.copy(error = "Keine aktive OBG STREAM Sitzung.", success = false)
                return@launch
            }
            // Title, artist and genre must be non-blank before anything is sent; only a cover that
            // is present is size-checked.
            if (request.title.isBlank() || request.artist.isBlank() || request.genre.isBlank()) {
                _state.value = _state.value.copy(error = "Titel, Künstler und Genre sind erforderlich.", success = false)
                return@launch
            }
            if ((request.coverUri?.let(uploader::sizeOf) ?: 0L) > ArtistUploadClient.MAX_FILE_BYTES) {
                _state.value = _state.value.copy(error = "Cover ist zu groß. Maximal 10 MB.", success = false)
                return@launch
            }
            _state.value = _state.value.copy(uploading = true, message = "Release wird aktualisiert…", error = null, success = false)
            val result = uploader.updateRelease(request, cookie) { accounts.isCurrent(session) }
            if (!accounts.isCurrent(session)) return@launch
            // Unlike the release uploads, this copies state, so profile and Top-100 data survive
            // the update.
            _state.value = _state.value.copy(uploading = false, message = null, error = result.message, success = result.ok)
            if (result.ok) {
                // Stats are reloaded first, so the caller's onSuccess runs while that fresh load
                // is already started.
                loadStats()
                onSuccess()
            }
        }
    }

    /**
     * Only error and success are cleared; message and the busy flags are left as they are.
     */
    fun clearMessage() { _state.value = _state.value.copy(error = null, success = false) }
    /**
     * The account guard is closed before the base cleanup runs, so it can no longer call the reset
     * lambda for this cleared ViewModel.
     */
    override fun onCleared() { accounts.close(); super.onCleared() }
}
