/*
 * Keeps the car-side account in step with the WebView's PHPSESSID cookie. observeBrowserUser
 * records the user and cookie the browser reports and drops cached state when they change.
 * synchronize, under a mutex, picks a cookie with candidate, checks it against the "me" endpoint,
 * then saves the cookie, the profile and a verified fingerprint. Each invalidation bumps a
 * revision counter in the bridge preferences, and async steps recheck it through isCurrent so
 * results for a superseded cookie are discarded.
 */
package com.telmetec.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.WebSettings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CarWebSession(
    context: Context,
    private val api: ApiClient = ApiClient(userAgent = runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull()),
    private val browserCookie: () -> String? = { readBrowserSession() },
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val app = context.applicationContext
    private val sessions = SessionStore(app)
    private val profile = SessionProfile(app)
    private val fast: SharedPreferences = app.getSharedPreferences("obg_session_fast", Context.MODE_PRIVATE)
    private val bridge: SharedPreferences = app.getSharedPreferences("obg_car_web_bridge_v63", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    // The initial value keeps now() - lastCheck far above 15_000 without overflowing, so the first
    // synchronize never takes the fast path.
    private var lastCheck = Long.MIN_VALUE / 2

    val status: String get() = bridge.getString("status", "Anmeldung noch nicht übernommen.")!!
    private val revision: Long get() = bridge.getLong("revision", 0)

    private fun status(value: String) { bridge.edit().putString("status", value).apply() }

    // Matches the whole string, so only a single bare pair passes: "PHPSESSID=ab_1" is kept, while
    // "PHPSESSID=ab; path=/" or an empty value gives null.
    private fun valid(raw: String?): String? =
        raw?.takeIf { Regex("PHPSESSID=[A-Za-z0-9,_-]{1,256}").matches(it) }

    // The browser cookie wins; a stored cookie is only used once it was verified for a signed-in web user.
    private fun candidate(): String? {
        valid(browserCookie())?.let { return it }
        val stored = valid(sessions.peekCookie()) ?: return null
        if (bridge.getString("web_user", null) == "guest") return null
        val verified = bridge.getString("verified_cookie", null) == accountFingerprint(stored) &&
            !bridge.getString("verified_user", null).isNullOrBlank()
        return stored.takeIf { verified }
    }

    // Bumping revision makes every in-flight stamp stale; the disk clear is only flagged here and
    // done later by clearDisk.
    private fun invalidateFast() {
        bridge.edit()
            .putLong("revision", revision + 1)
            .putBoolean("needs_disk_clear", true)
            .remove("verified_cookie").remove("verified_user")
            .apply()
        fast.edit().remove("session_cookie").putLong("session_epoch", fast.getLong("session_epoch", 0) + 1).apply()
        profile.clear()
    }

    // The predicate lets SessionStore stop once a newer invalidation bumps revision, and the
    // pending flag is reset only if revision is still stamp.
    private suspend fun clearDisk(stamp: Long) {
        sessions.clear { revision == stamp }
        if (revision == stamp) bridge.edit().putBoolean("needs_disk_clear", false).apply()
    }

    private fun isCurrent(stamp: Long, selected: String) =
        revision == stamp && candidate() == selected

    // Returns true when a re-check is needed. A blank id, or one longer than 128 characters,
    // counts as "guest".
    fun observeBrowserUser(userId: String?): Boolean {
        val id = userId?.takeIf { it.isNotBlank() && it.length <= 128 } ?: "guest"
        val cookie = valid(browserCookie())
        val cookieMark = cookie?.let { accountFingerprint(it) }.orEmpty()
        if (bridge.getString("web_user", null) == id && bridge.getString("web_cookie", null) == cookieMark) return false
        // Skips invalidation only when the same id and cookie fingerprint already passed a server
        // check and a cookie is still on disk.
        val verified = id != "guest" && bridge.getString("verified_user", null) == id &&
            bridge.getString("verified_cookie", null) == cookieMark &&
            sessions.peekCookie() != null
        if (!verified) invalidateFast()
        bridge.edit().putString("web_user", id).putString("web_cookie", cookieMark).apply()
        if (verified) return false
        status(if (id == "guest") "Bitte in der App anmelden." else "Anmeldung wird geprüft …")
        return true
    }

    suspend fun synchronize(force: Boolean = false): Boolean = mutex.withLock {
        // Finish a disk clear that an earlier invalidation left pending.
        if (bridge.getBoolean("needs_disk_clear", false)) clearDisk(revision)
        if (bridge.getString("web_user", null) == "guest") {
            if (sessions.peekCookie() != null) {
                invalidateFast()
                clearDisk(revision)
            }
            status("Bitte in der App anmelden.")
            return true
        }
        val selected = candidate()
        val selectedAt = revision
        if (selected == null) {
            if (!sessions.peekCookie().isNullOrBlank()) {
                invalidateFast()
                clearDisk(revision)
            }
            status("Bitte in der App anmelden.")
            return true
        }
        val diskCookie = sessions.peekCookie()
        // This only happens with a browser cookie, which candidate still returns after
        // invalidateFast, so it is verified under the new revision.
        if (diskCookie != null && diskCookie != selected) {
            invalidateFast()
            clearDisk(revision)
            return synchronizeSelected(selected, revision)
        }
        val fingerprint = accountFingerprint(selected)
        // Fast path: for example, lastCheck 100_000 and now 110_000 gives 10_000, inside the
        // window, so no request is sent.
        if (!force && diskCookie == selected &&
            bridge.getString("verified_cookie", null) == fingerprint &&
            now() - lastCheck in 0..15_000
        ) return true
        if (!isCurrent(selectedAt, selected)) return false
        return synchronizeSelected(selected, selectedAt)
    }

    // isCurrent is checked before and after the request because observeBrowserUser runs outside
    // the mutex and can invalidate while the request is pending.
    private suspend fun synchronizeSelected(selected: String, selectedAt: Long): Boolean {
        if (!isCurrent(selectedAt, selected)) return false
        status("Anmeldung wird geprüft …")
        val response = api.get("me", selected)
        if (!isCurrent(selectedAt, selected)) return false
        val body = response.json
        val data = body?.optJSONObject("user")
        val id = data?.optString("id")?.trim().orEmpty()
        if (response.ok && body?.opt("ok") == true && data != null && id.isNotBlank()) {
            val expectedWebUser = bridge.getString("web_user", null)
            // The server user must match the user the browser last reported.
            if (expectedWebUser != null && expectedWebUser != id) {
                invalidateFast(); clearDisk(revision)
                status("Konto geändert. Bitte die App öffnen.")
                return false
            }
            val previous = profile.load(selected)
            if (previous != null && previous.id != id) {
                invalidateFast(); clearDisk(revision)
                // After clearing, it goes on only if candidate still returns this cookie, which
                // means it came from the browser.
                if (candidate() != selected) return false
            }
            // The stamp is taken again because the branch above may have bumped revision.
            val acceptStamp = revision
            if (!isCurrent(acceptStamp, selected)) return false
            val saved = sessions.saveCookie(selected) { isCurrent(acceptStamp, selected) }
            if (!saved || !isCurrent(acceptStamp, selected)) return false
            // Uses role, then account_type, then "listener", trimmed and lowercased.
            val fallbackType = data.optString("role", data.optString("account_type", "listener")).trim().lowercase()
            profile.save(selected, UserSession(
                id = id,
                name = data.optString("name", "RADIO APP"),
                email = data.optString("email"),
                role = fallbackType,
                accountType = data.optString("account_type", fallbackType).trim().lowercase(),
                plan = data.optString("plan", "free").trim().lowercase(),
                artistApproved = data.optBoolean("artist_approved", false) || data.optInt("artist_approved", if (
                    fallbackType != "artist"
                ) 1 else 0) == 1,
            ))
            bridge.edit()
                .putString("verified_cookie", accountFingerprint(selected))
                .putString("verified_user", id)
                .apply()
            lastCheck = now()
            status("Konto für Android Auto bereit.")
            return true
        }
        // Kept as a reachability error: any status other than 401/403 unless the body reports ok
        // with no user id. Those cases clear the session and return true.
        if (response.statusCode !in setOf(401, 403) && (!response.ok || body?.opt("ok") != true || id.isNotBlank())) {
            status("Kontoprüfung nicht erreichbar. Internetverbindung prüfen.")
            return false
        }
        invalidateFast(); clearDisk(revision)
        status("Bitte in der App erneut anmelden.")
        return true
    }

    companion object {
        @Volatile private var shared: CarWebSession? = null
        /**
         * Double-checked locking keeps one instance, built on the application context.
         */
        fun get(context: Context): CarWebSession =
            shared ?: synchronized(this) { shared ?: CarWebSession(context).also { shared = it } }

        // Returns the PHPSESSID cookie only when exactly one is present.
        fun readBrowserSession(): String? = runCatching {
            // runCatching turns any failure in CookieManager into null.
            val raw = CookieManager.getInstance().getCookie(AppConfig.BASE_URL).orEmpty()
            raw.split(';').map(String::trim)
                .filter { it.startsWith("PHPSESSID=") }
                .singleOrNull()
        }.getOrNull()
    }
}
