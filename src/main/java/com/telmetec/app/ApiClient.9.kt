package com.telmetec.app

import org.json.JSONObject

class ApiClient(private val baseUrl: String = "https://app.example/app-api.php") {

    /**
     * Any failure, including the error() below, comes back as a failed Result rather than being
     * thrown.
     */
    suspend fun followArtistToggle(artistId: String, cookie: String?): Result<Pair<Boolean, Int>> = runCatching {
        val response = post("follow_toggle", JSONObject().put("artist_id", artistId), cookie)
        if (!response.ok) error(response.error ?: "Folgen konnte nicht geändert werden.")
        // Pair holds the new following state and follower count; absent fields read as false and
        // 0.
        Pair(response.json?.optBoolean("following", false) ?: false, response.json?.optInt("followers", 0) ?: 0)
    }

    suspend fun artistProfile(userId: String, cookie: String?): Result<ArtistProfile> = runCatching {
        val response = request("artist", "GET", null, cookie, mapOf("id" to userId))
        if (!response.ok) error(response.error ?: "Artist-Profil konnte nicht geladen werden.")
        // A missing "artist" object still yields a profile built entirely from defaults.
        val artist = response.json?.optJSONObject("artist") ?: JSONObject()
        // The name falls back from artist_name to account_name to "Artist"; followers is read from
        // the top level, not from the artist object.
        ArtistProfile(
            userId = artist.optString("user_id", userId),
            artistName = artist.optString("artist_name", artist.optString("account_name", "Artist")),
            bio = artist.optString("bio", ""),
            avatar = absoluteUrl(artist.optString("avatar").takeIf { it.isNotBlank() }),
            banner = absoluteUrl(artist.optString("banner").takeIf { it.isNotBlank() }),
            location = artist.optString("location", ""),
            website = artist.optString("website", ""),
            instagram = artist.optString("instagram", ""),
            tiktok = artist.optString("tiktok", ""),
            youtube = artist.optString("youtube", ""),
            facebook = artist.optString("facebook", ""),
            xUrl = artist.optString("x_url", ""),
            soundcloud = artist.optString("soundcloud", ""),
            spotify = artist.optString("spotify", ""),
            appleMusic = artist.optString("apple_music", ""),
            verified = artist.optInt("verified", 0) == 1,
            followers = response.json?.optInt("followers", 0) ?: 0
        )
    }

    suspend fun saveArtistProfile(profile: ArtistProfile, cookie: String?): Result<Unit> = runCatching {
        val response = post("artist_profile_save", JSONObject()
            .put("artist_name", profile.artistName)
            .put("bio", profile.bio)
            .put("location", profile.location)
            .put("website", profile.website)
            .put("instagram", profile.instagram)
            .put("tiktok", profile.tiktok)
            .put("youtube", profile.youtube)
            .put("facebook", profile.facebook)
            .put("x_url", profile.xUrl)
            .put("soundcloud", profile.soundcloud)
            .put("spotify", profile.spotify)
            .put("apple_music", profile.appleMusic), cookie)
        if (!response.ok) error(response.error ?: "Artist-Profil konnte nicht gespeichert werden.")
    }

    /**
     * Unlike the Result-returning calls, this throws IllegalStateException straight to the caller
     * when the server rejects the change.
     */
    suspend fun updateAccountEmail(email: String, currentPassword: String, cookie: String?) {
        // Only the email is trimmed; passwords are sent exactly as typed, so surrounding spaces
        // stay part of them.
        val r = post("account_settings_update", JSONObject()
            .put("mode", "email")
            .put("email", email.trim())
            .put("current_password", currentPassword), cookie)
        if (!r.ok) error(r.error ?: "E-Mail konnte nicht geändert werden.")
    }

    suspend fun updateAccountPassword(currentPassword: String, newPassword: String, cookie: String?) {
        val r = post("account_settings_update", JSONObject()
            .put("mode", "password")
            .put("current_password", currentPassword)
            .put("new_password", newPassword), cookie)
        if (!r.ok) error(r.error ?: "Passwort konnte nicht geändert werden.")
    }
}
