package com.telmetec.app

import org.json.JSONObject

class ApiClient {
    suspend fun playlist(id: String, cookie: String?): Result<PlaylistDetail> = runCatching {
        val request = request("playlist_get", "GET", null, cookie, mapOf("id" to id))
        // Both the transport and the body must succeed, and the body's ok must be boolean true; a
        // string "true" or 1 fails.
        if (!request.ok || request.json?.opt("ok") != true) {
            throw IllegalStateException(request.error ?: "Playlist konnte nicht geladen werden.")
        }
        val json = request.json ?: throw IllegalStateException("Playlist-Kopf fehlt in der Antwort.")
        val playlist = json.optJSONObject("playlist") ?: throw IllegalStateException("Playlist-Kopf fehlt in der Antwort.")
        // A response for a different playlist is rejected, not shown under the chosen list.
        if (playlist.optString("id") != id) throw IllegalStateException("Die Playlist-Antwort gehört nicht zur gewählten Liste.")
        val array = json.optJSONArray("tracks") ?: throw IllegalStateException("Playlist-Titel fehlen in der Antwort.")
        val tracks = buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects, or have a blank id, are dropped silently rather
                // than failing the whole playlist.
                val item = array.optJSONObject(index) ?: continue
                if (item.optString("id").isBlank()) continue
                // hi_res_mastered counts as true for the number 1 or the string "1".
                add(
                    Track(
                        id = item.optString("id"),
                        title = item.optString("title", "Untitled"),
                        artist = item.optString("artist", "OBG STREAM"),
                        genre = item.optString("genre", "AI Music"),
                        coverUrl = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }),
                        audioUrl = absoluteUrl(item.optString("audio").takeIf { it.isNotBlank() }),
                        hiResMastered = item.optInt("hi_res_mastered", 0) == 1 || item.optString("hi_res_mastered") == "1",
                        streamCount = item.optInt("stream_count", 0),
                        productionInfo = item.optString("production", ""),
                        labelName = item.optString("label_name", ""),
                        ownerId = item.optString("owner_id", ""),
                        releaseDate = item.optString("release_date", "")
                    )
                )
            }
        }
        PlaylistDetail(
            id = playlist.optString("id", id),
            name = playlist.optString("name", "Playlist"),
            tracks = tracks.distinctBy { it.id }
        )
    }

    suspend fun createPlaylist(name: String, cookie: String?): Result<PlaylistSummary> = runCatching {
        val response = post("playlist_create", JSONObject().put("name", name.trim()), cookie)
        if (!response.ok || response.json?.opt("ok") != true) {
            throw IllegalStateException(response.error ?: "Playlist wurde nicht bestätigt. Bitte Bestand vor einem erneuten Versuch prüfen.")
        }
        val value = response.json?.optJSONObject("playlist") ?: throw IllegalStateException("Erstellte Playlist wurde nicht bestätigt.")
        // A blank id fails the whole call; a missing name falls back to the trimmed input.
        PlaylistSummary(value.optString("id").ifBlank { throw IllegalStateException("Playlist-ID fehlt in der Bestätigung.") }, value.optString("name", name.trim()), value.optInt("track_count", 0), null)
    }

    suspend fun createCarPlaylist(cookie: String?): Result<PlaylistSummary> = runCatching {
        // The session check supplies the CSRF token required by the create request.
        val security = get("security", cookie)
        if (!security.ok) throw IllegalStateException(security.error ?: "Sitzung konnte nicht geprüft werden.")
        // A missing body or csrf field both yield an empty token, caught below.
        val csrf = security.json?.optString("csrf").orEmpty()
        if (csrf.isBlank()) throw IllegalStateException("Sitzungstoken fehlt. Bitte erneut anmelden.")
        val payload = JSONObject().put("name", "OBG Auto-Songs").toString()
        val response = request("playlist_create", "POST", payload, cookie, extraHeaders = mapOf("X-OBG-CSRF" to csrf))
        if (!response.ok || response.json?.opt("ok") != true) throw IllegalStateException(response.error ?: "Auto-Playlist wurde nicht bestätigt. Vor erneutem Versuch Bestand prüfen.")
        val value = response.json?.optJSONObject("playlist") ?: throw IllegalStateException("Playlist-Bestätigung fehlt.")
        // The track count is always 0 here, whatever the server returns.
        PlaylistSummary(value.optString("id").ifBlank { throw IllegalStateException("Playlist-ID fehlt.") }, value.optString("name", "OBG Auto-Songs"), 0, null)
    }
}
