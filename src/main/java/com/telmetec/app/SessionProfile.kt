/*
 * Caches one user's profile in private shared preferences, tied to the session cookie through its
 * SHA-256 fingerprint. save writes the fingerprint and the JSON profile together. load returns the
 * profile only when the given cookie has the stored fingerprint, and clear removes both entries.
 */
package com.telmetec.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class SessionProfile(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("obg_session_profile_v1", Context.MODE_PRIVATE)

    fun save(cookie: String, user: UserSession) {
        // A blank id throws IllegalArgumentException before anything is written.
        require(user.id.isNotBlank())

        val profile = JSONObject()
            .put("id", user.id)
            .put("name", user.name)
            .put("email", user.email)
            .put("account_type", user.accountType)
            .put("role", user.role)
            .put("plan", user.plan)
            .put("approved", user.artistApproved)
        // Both keys go into one edit, so owner and profile change together. apply writes them in
        // the background.
        prefs.edit()
            .putString("owner", accountFingerprint(cookie))
            .putString("profile", profile.toString())
            .apply()
    }

    /**
     * A missing key, malformed JSON or a blank id is caught here and becomes null.
     */
    fun load(cookie: String): UserSession? = runCatching {
        if (prefs.getString("owner", null) != accountFingerprint(cookie)) return null

        val raw = prefs.getString("profile", null) ?: return null
        val profile = JSONObject(raw)
        val id = profile.getString("id")
        require(id.isNotBlank())

        // A stored profile that lacks account_type falls back to its role value.
        val legacyRole = profile.getString("role")
        UserSession(
            id = id,
            name = profile.getString("name"),
            email = profile.getString("email"),
            accountType = profile.optString("account_type", legacyRole),
            role = legacyRole,
            plan = profile.getString("plan"),
            artistApproved = profile.getBoolean("approved")
        )
    }.getOrNull()

    fun clear() {
        prefs.edit().clear().apply()
    }
}
