/*
 * Holds the app's single UI state for sign-in and the two content lists, and makes sure no
 * asynchronous reply from an outdated attempt or a different account reaches the screen. Each
 * entry point (restore at construction, login, register, guest mode, portal sync, logout) captures
 * or bumps authGeneration and captures an AccountGuard ticket before launching on viewModelScope.
 * After every suspension the coroutine rechecks both through acceptReply or active. Successful
 * credentials go through finishAuthentication, which stores the cookie, confirms it with a second
 * "me" request and then calls refreshContent.
 */
package com.telmetec.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

class MainViewModel @JvmOverloads constructor(application: Application, private val api: ApiClient = ApiClient()) : AndroidViewModel(application) {
    /**
     * Each refreshContent increments this, so when loads overlap only the latest one writes the
     * lists.
     */
    private var contentRevision = 0L
    /**
     * Bumped on every change of who is signed in, including when acceptReply detects an account
     * switch. Coroutines compare it with the value they captured at launch, and volatile makes
     * each write visible to reads on other threads.
     */
    @Volatile
    private var authGeneration = 0L
    /**
     * Counts session checks from refreshSessionUser and finishAuthentication; a newer check makes
     * an older one drop its reply and skip clearing the store.
     */
    private var profileRevision = 0L
    private val sessionStore = SessionStore(application)
    private val profiles = SessionProfile(application)
    /**
     * refreshSessionUser strips this text from contentMessage by exact match, so every place that
     * adds it must use this same value.
     */
    private val sessionWarning = "Sitzung vorübergehend nicht erreichbar. Deine Anmeldung bleibt gespeichert."
    private val accounts = AccountGuard(application) { }

    /**
     * Replaced with a fresh AppUiState whenever the account changes, which resets lists and flags
     * to their defaults; copied when only some fields change.
     */
    private val _state = MutableStateFlow(AppUiState())

    val state: StateFlow<AppUiState> = _state

    /**
     * Passed as the predicate to sessionStore.clear and saveCookie, so the store can recheck it at
     * the moment it writes.
     */
    private fun active(generation: Long, ticket: AccountGuard.Ticket): Boolean {
        return generation == authGeneration && accounts.isCurrent(ticket)
    }

    /** Accepts a reply only for the current generation and account; an account change within the current generation ends it. */
    private fun acceptReply(generation: Long, ticket: AccountGuard.Ticket): Boolean {
        if (active(generation, ticket)) return true
        // If a newer generation already exists, that flow owns the state and nothing is reset.
        // Bumping here makes every other coroutine of this generation stop as well.
        if (generation == authGeneration) {
            authGeneration += 1L
            _state.value = AppUiState(checkingSession = false, message = "Deine Anmeldesitzung wurde geändert. Bitte erneut anmelden.")
        }
        return false
    }

    /**
     * The body's "ok" must be the literal boolean true: with {"ok":"true"}, opt returns a String,
     * so no user is returned. A parsed blank id is also rejected.
     */
    private fun verifiedUser(result: ApiResult): UserSession? {
        val json = result.json
        if (!result.ok || json == null || json.opt("ok") != true || json.optJSONObject("user") == null) return null
        return parseUser(json).takeIf { it.id.isNotBlank() }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this must stay
     * below sessionStore, accounts and _state, which restoreSession reads.
     */
    init { restoreSession() }

    private fun restoreSession() {
        // The generation is captured without a bump, so a login or other user action started
        // during the restore wins over it.
        val generation = authGeneration
        viewModelScope.launch {
            val cookie = sessionStore.getCookie()
            val ticket = accounts.capture()
            // The cookie read may finish after the user has already acted; in that case the
            // restore gives up silently.
            if (generation != authGeneration) return@launch
            if (cookie.isNullOrBlank()) {
                _state.value = AppUiState(checkingSession = false)
                return@launch
            }
            val result = api.get("me", cookie)
            if (!acceptReply(generation, ticket)) return@launch
            val user = verifiedUser(result)
            if (user != null) {
                profiles.save(cookie, user)
                _state.value = AppUiState(
                    checkingSession = false,
                    loggedIn = true,
                    sessionVerified = true,
                    user = user
                )
                refreshContent()
            } else if (result.statusCode in setOf(401, 403)) {
                // clear suspends, so the state is reset only if no newer auth change happened
                // meanwhile.
                sessionStore.clear { active(generation, ticket) }
                if (generation == authGeneration) {
                    _state.value = AppUiState(checkingSession = false)
                }
            } else {
                // Any other failure, such as a network error or a body without a usable user,
                // falls back to the profile saved for this cookie. The user stays logged in,
                // sessionVerified stays false and the warning goes to contentMessage beside the
                // lists. Without a saved profile the user stays signed out, with the warning as
                // message.
                val storedUser = profiles.load(cookie)
                _state.value = if (storedUser != null) AppUiState(
                    checkingSession = false,
                    loggedIn = true,
                    user = storedUser,
                    contentMessage = sessionWarning
                ) else AppUiState(checkingSession = false, message = sessionWarning)
                if (storedUser != null) refreshContent()
            }
        }
    }

    /**
     * Reached from login and register after an ok reply. The user in that reply is compared with a
     * fresh "me" request made with the cookie actually stored, before the screen shows the user as
     * signed in.
     */
    private suspend fun finishAuthentication(result: ApiResult, generation: Long, ticket: AccountGuard.Ticket) {
        if (!acceptReply(generation, ticket)) return
        val verifiedLogin = verifiedUser(result)
        if (verifiedLogin == null) {
            _state.value = _state.value.copy(loading = false, message = "Benutzerprofil wurde nicht bestätigt. Bitte erneut anmelden.")
            return
        }
        // Only the name=value part of the response cookie is kept, e.g. "PHPSESSID=abc; path=/;
        // HttpOnly" becomes "PHPSESSID=abc". If the reply has no cookie, the already stored one is
        // used.
        val cookie = result.cookie?.substringBefore(";")?.takeIf { it.isNotBlank() } ?: sessionStore.getCookie()
        if (!acceptReply(generation, ticket)) return
        if (cookie.isNullOrBlank()) {
            _state.value = _state.value.copy(loading = false, message = "Der Server hat keine Anmeldesitzung zurückgegeben.")
            return
        }
        // A false result ends the flow and leaves the state untouched.
        if (!sessionStore.saveCookie(cookie) { active(generation, ticket) }) return
        // The browser's cookie store gets the same session, so the website and the car share it.
        preparePortalCookies(cookie)
        // A new ticket is captured after the save, so the verification below is tied to the
        // account as it stands after the write.
        val mutationTicket = accounts.capture()
        if (generation != authGeneration) return
        // Bumping the revision makes any refreshSessionUser still in flight discard its reply.
        profileRevision += 1L
        val revision = profileRevision
        val verification = api.get("me", cookie)
        if (!acceptReply(generation, mutationTicket) || revision != profileRevision) return
        // Confirm the stored cookie with the server before treating the login as verified.
        if (verification.statusCode in setOf(401, 403)) {
            sessionStore.clear { active(generation, mutationTicket) && revision == profileRevision }
            if (generation == authGeneration) _state.value = AppUiState(checkingSession = false, message = "Anmeldung konnte nicht bestätigt werden. Bitte erneut anmelden.")
            return
        }
        val verifiedUser = verifiedUser(verification)
        // A cookie that resolves to another user than the one who just logged in is discarded
        // rather than adopted.
        if (verifiedUser != null && verifiedUser.id != verifiedLogin.id) {
            sessionStore.clear { active(generation, mutationTicket) && revision == profileRevision }
            if (generation == authGeneration) _state.value = AppUiState(checkingSession = false, message = "Die Sitzung gehört nicht zum angemeldeten Konto. Bitte erneut anmelden.")
            return
        }
        // When the second "me" reply is neither a rejection nor usable, the user from the login
        // reply is shown as unverified, and only a server-confirmed user is saved to profiles.
        val loginUser = verifiedUser ?: verifiedLogin
        if (verifiedUser != null) profiles.save(cookie, verifiedUser)
        _state.value = AppUiState(
            checkingSession = false,
            loggedIn = true,
            sessionVerified = verifiedUser != null,
            user = loginUser
        )
        refreshContent()
    }

    fun login(email: String, password: String) {
        // Rejecting blank input does not bump the generation, so work already in flight goes on.
        if (email.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(message = "E-Mail und Passwort eingeben.")
            return
        }

        // The bump happens before launch, so earlier coroutines abandon their replies even if this
        // one has not started yet.
        authGeneration += 1L; val generation = authGeneration
        val ticket = accounts.capture()
        viewModelScope.launch {
            if (!acceptReply(generation, ticket)) return@launch
            // loading = true also makes refreshSessionUser return early until the flow finishes.
            _state.value = _state.value.copy(loading = true, message = null)

            // The email is trimmed but the password is sent exactly as typed.
            val body = JSONObject()
                .put("email", email.trim())
                .put("password", password)

            val result = api.post("login", body)
            if (!acceptReply(generation, ticket)) return@launch
            if (result.ok) finishAuthentication(result, generation, ticket)
            else _state.value = _state.value.copy(loading = false, message = result.error ?: "Login fehlgeschlagen.")
        }
    }

    fun continueAsGuest() {
        authGeneration += 1L; val generation = authGeneration
        viewModelScope.launch {
            // The stored session is removed only if no newer auth change has happened; content is
            // then loaded without a cookie because loggedIn is false.
            sessionStore.clear { generation == authGeneration }
            if (generation != authGeneration) return@launch
            _state.value = AppUiState(checkingSession = false, guestMode = true)
            refreshContent()
        }
    }

    fun exitGuest() {
        exitGuestForAuth("login")
    }

    /**
     * Any mode other than "register" becomes "login". The bump makes a pending guest content load
     * drop its reply, while the stored cookie is left alone.
     */
    fun exitGuestForAuth(mode: String) {
        authGeneration += 1L
        _state.value = AppUiState(checkingSession = false, authMode = if (mode == "register") "register" else "login")
    }

    fun register(
        name: String,
        email: String,
        password: String,
        accountType: String,
        spotifyArtistUrl: String = "",
        tiktokArtistUrl: String = "",
        otherArtistUrl: String = "",
        artistOwnershipConfirmed: Boolean = false
    ) {
        // The minimum is checked with String.length, which counts UTF-16 code units.
        if (name.isBlank() || email.isBlank() || password.length < 8) {
            _state.value = _state.value.copy(message = "Name, E-Mail und Passwort mit mindestens 8 Zeichen eingeben.")
            return
        }
        // && binds tighter than ||, so an artist is rejected when all three links are blank or
        // ownership is not confirmed.
        if (accountType == "artist" && (spotifyArtistUrl.isBlank() && tiktokArtistUrl.isBlank() && otherArtistUrl.isBlank() || !artistOwnershipConfirmed)) {
            _state.value = _state.value.copy(message = "Für Artist bitte mindestens einen öffentlichen Artist-Link angeben und die Inhaberschaft bestätigen.")
            return
        }

        authGeneration += 1L; val generation = authGeneration
        val ticket = accounts.capture()
        viewModelScope.launch {
            if (!acceptReply(generation, ticket)) return@launch
            _state.value = _state.value.copy(loading = true, message = null)

            val body = JSONObject()
                .put("name", name.trim())
                .put("email", email.trim())
                .put("password", password)
                .put("account_type", accountType)
                .put("spotify_artist_url", spotifyArtistUrl.trim())
                .put("tiktok_artist_url", tiktokArtistUrl.trim())
                .put("other_artist_url", otherArtistUrl.trim())
                .put("artist_ownership_confirmed", artistOwnershipConfirmed)

            val result = api.post("register", body)
            if (!acceptReply(generation, ticket)) return@launch
            if (result.ok) finishAuthentication(result, generation, ticket)
            else _state.value = _state.value.copy(loading = false, message = result.error ?: "Registrierung fehlgeschlagen.")
        }
    }

    fun syncPortalSession(candidate: String?) {
        // A blank candidate or the one already stored only triggers a recheck of the current
        // session.
        if (candidate.isNullOrBlank() || candidate == sessionStore.peekCookie()) { refreshSessionUser(); return }
        // Accept only a PHP session cookie, never one with line breaks or cookie attributes.
        if (!candidate.startsWith("PHPSESSID=") || candidate.any { it == '\r' || it == '\n' || it == ';' }) return
        // The bump cancels other auth flows only after the candidate has passed the format check.
        authGeneration += 1L; val generation = authGeneration
        val ticket = accounts.capture()
        viewModelScope.launch {
            val result = api.get("me", candidate)
            if (!acceptReply(generation, ticket)) return@launch
            // A candidate the server does not confirm is dropped, and the current session is
            // rechecked instead.
            val user = verifiedUser(result) ?: run { refreshSessionUser(); return@launch }
            // The candidate is saved only after the server has verified its user.
            if (!sessionStore.saveCookie(candidate) { active(generation, ticket) }) return@launch
            // The store is read again after the save, and the state changes only if the stored
            // cookie is this candidate.
            if (generation == authGeneration && sessionStore.peekCookie() == candidate) {
                profiles.save(candidate, user)
                _state.value = AppUiState(checkingSession = false, loggedIn = true, sessionVerified = true, user = user)
                refreshContent()
            }
        }
    }

    fun refreshSessionUser() {
        // Skipped while a restore or login is running or when signed out. Only profileRevision is
        // bumped, not the generation, so it never cancels an auth flow.
        if (_state.value.checkingSession || _state.value.loading || !_state.value.loggedIn) return
        val generation = authGeneration
        profileRevision += 1L
        val revision = profileRevision
        val ticket = accounts.capture()
        viewModelScope.launch {
            if (!acceptReply(generation, ticket) || revision != profileRevision) return@launch
            val cookie = sessionStore.getCookie()
            if (cookie.isNullOrBlank() || !active(generation, ticket)) return@launch
            val result = api.get("me", cookie)
            if (!acceptReply(generation, ticket) || revision != profileRevision) return@launch
            if (result.statusCode in setOf(401, 403)) {
                sessionStore.clear { active(generation, ticket) && revision == profileRevision }
                if (generation == authGeneration) {
                    _state.value = AppUiState(checkingSession = false, message = "Deine Sitzung ist abgelaufen. Bitte erneut anmelden.")
                }
            } else {
                val user = verifiedUser(result)
                // A different id on the same cookie counts as an account switch and signs out.
                if (user != null && user.id != _state.value.user?.id) {
                    sessionStore.clear { active(generation, ticket) && revision == profileRevision }
                    if (generation == authGeneration) _state.value = AppUiState(checkingSession = false, message = "Die Sitzung gehört nicht mehr zu diesem Konto. Bitte erneut anmelden.")
                    return@launch
                }
                if (user != null) {
                    profiles.save(cookie, user)
                    // The warning is removed from contentMessage, e.g. "Fehler A\n" plus the
                    // warning becomes "Fehler A", and the warning alone becomes null.
                    _state.value = _state.value.copy(
                        sessionVerified = true,
                        message = null,
                        contentMessage = _state.value.contentMessage?.removeSuffix("\n$sessionWarning").takeUnless { it == sessionWarning },
                        user = user
                    )
                } else {
                    // An unusable reply that is not a rejection keeps the user signed in but
                    // unverified.
                    _state.value = _state.value.copy(sessionVerified = false, contentMessage = sessionWarning)
                }
            }
        }
    }

    fun refreshContent() {
        val generation = authGeneration
        contentRevision += 1L
        val revision = contentRevision
        val ticket = accounts.capture()
        viewModelScope.launch {
            if (!acceptReply(generation, ticket) || revision != contentRevision) return@launch
            _state.value = _state.value.copy(contentLoading = true, contentMessage = null)
            // Guests and signed-out users fetch the lists without a cookie.
            val cookie = if (_state.value.loggedIn) sessionStore.getCookie() else null
            if (!acceptReply(generation, ticket) || revision != contentRevision) return@launch

            // Fetch both independent lists concurrently.
            val tracksJob = async { api.tracks(cookie) }
            val top100Job = async { api.top100(cookie) }
            // Both requests are awaited before a single state write, so the lists never appear
            // half updated.
            val tracksResult = tracksJob.await(); val top100Result = top100Job.await()
            if (!acceptReply(generation, ticket) || revision != contentRevision) return@launch

            // Keep the previous data of each list whose request failed, and show every error.
            val old = _state.value
            // tracks and top100 return Result values; a failure yields null here and its message
            // is collected below.
            val newTracks = tracksResult.getOrNull()
            val newTop = top100Result.getOrNull()
            val messages = listOfNotNull(tracksResult.exceptionOrNull()?.message, top100Result.exceptionOrNull()?.message)
                .distinct()
                .toMutableList()
            // The warning is shown again on each load while the session is unverified.
            if (old.loggedIn && !old.sessionVerified) messages += sessionWarning
            val tracks = newTracks ?: old.tracks
            val top100 = newTop?.rows ?: old.top100
            // The released flag and mode come from the same top-100 reply as the rows, so all
            // three stay consistent or keep their old values together.
            val topReleased = newTop?.released ?: old.top100Released
            val topMode = newTop?.mode ?: old.top100Mode
            _state.value = old.copy(
                contentLoading = false,
                contentMessage = messages.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                tracks = tracks,
                top100 = top100,
                top100Released = topReleased,
                top100Mode = topMode
            )
        }
    }

    fun logout() {
        // Invalidate before the IO read/delete so an already-running refresh cannot resurrect the account.
        authGeneration += 1L; val generation = authGeneration
        // The cookie is read before clearing so it can still be sent to the server afterward.
        val cookieToRevoke = sessionStore.peekCookie()
        // Remove the authenticated UI right away.
        _state.value = AppUiState(checkingSession = false)
        viewModelScope.launch {
            sessionStore.clear { generation == authGeneration }
            if (generation != authGeneration) return@launch
            // The browser's session ends with it.
            preparePortalCookies("")
            // Best-effort server revocation is attempted only after local revocation, and its result is ignored.
            if (!cookieToRevoke.isNullOrBlank()) api.post("logout", JSONObject(), cookieToRevoke)
        }
    }

    /**
     * The account guard is closed before the superclass clears; viewModelScope then cancels any
     * coroutine still running.
     */
    override fun onCleared() { accounts.close(); super.onCleared() }

    private fun parseUser(json: JSONObject?): UserSession {
        // Accepts either a body that wraps a "user" object or the user object itself; null becomes
        // an empty object, so every field takes its default.
        val userJson = json?.optJSONObject("user") ?: json ?: JSONObject()
        // role falls back to "account_type" and then to "listener". Both are trimmed and
        // lowercased with Locale.ROOT, so the result does not depend on the device language.
        val role = userJson.optString("role", userJson.optString("account_type", "listener"))
            .trim().lowercase(Locale.ROOT)
        // artistApproved is true for a boolean true or the number 1. A missing field defaults to 0
        // for artists and 1 for everyone else, so an artist without the field is not approved and
        // a listener is.
        return UserSession(
            id = userJson.optString("id", ""),
            name = userJson.optString("name", "OBG STREAM"),
            email = userJson.optString("email", ""),
            accountType = userJson.optString("account_type", role).trim().lowercase(Locale.ROOT),
            role = role,
            plan = userJson.optString("plan", "free").trim().lowercase(Locale.ROOT),
            artistApproved = userJson.optBoolean("artist_approved", false) || userJson.optInt("artist_approved", if (role == "artist") 0 else 1) == 1
        )
    }
}
