package com.telmetec.app

import java.net.URL
import org.json.JSONObject

class ApiClient(
    private val apiUrl: String = AppConfig.API_URL,
    private val userAgent: String? = null
) {

    /** Ohne Body GET, sonst POST; legacy wählt free-playback-state.php statt free-policy-v447.php. */
    internal suspend fun freePolicyRequest(
        legacy: Boolean,
        body: JSONObject?,
        cookie: String?,
        csrf: String? = null
    ): ApiResult {
        val method = if (body == null) "GET" else "POST"
        val payload = body?.toString()
        // URL resolution replaces the last path segment of apiUrl unless it ends in "/". For
        // example, ".../api/index.php" resolves to ".../api/free-policy-v447.php".
        val endpoint = URL(URL(apiUrl), if (legacy) "free-playback-state.php" else "free-policy-v447.php").toString()
        // Without a token, no extra header is sent.
        val headers = csrf?.let { mapOf("X-OBG-Free-CSRF" to it) } ?: emptyMap()
        return request("", method, payload, cookie, endpoint = endpoint, headers = headers)
    }

    suspend fun get(action: String, cookie: String? = null): ApiResult = request(action, "GET", null, cookie)
    suspend fun getWithParams(action: String, params: Map<String, String>, cookie: String?): ApiResult =
        request(action, "GET", null, cookie, params)
    suspend fun post(action: String, body: JSONObject, cookie: String? = null): ApiResult =
        request(action, "POST", body.toString(), cookie)

    /** Lädt das Künstlerverzeichnis aus dem Katalog-Endpunkt. */
    internal suspend fun artistDirectory(cookie: String?): Result<List<CarArtist>> = runCatching {
        val endpoint = URL(URL(apiUrl), "../obg-performance/artist-directory-v1/catalog-v21.php").toString()
        val response = request("", "GET", null, cookie, endpoint = endpoint)
        // The "ok" field must be a JSON boolean true. A string "true" or the number 1 fails the
        // check.
        check(response.ok && response.json?.opt("ok") == true) { response.error ?: "Künstler konnten nicht geladen werden." }
        val rows = response.json?.optJSONArray("artists") ?: error("Künstlerliste fehlt.")
        // An oversized list fails the whole Result; it is not truncated.
        require(rows.length() <= 10_000) { "Zu viele Künstler." }
        val artists = buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val id = item.optString("id").trim()
                val name = item.optString("name").trim()
                if (id.isBlank() || name.isBlank()) continue
                // Names are cut to 180 characters. A blank image becomes null before it is
                // resolved.
                add(CarArtist(id, name.take(180), absoluteUrl(item.optString("image").takeIf { it.isNotBlank() })))
            }
        }
        // When ids repeat, the first occurrence wins.
        artists.distinctBy { it.id }
    }

    /** Lädt die Alben aus der Bibliothek. */
    suspend fun albums(cookie: String? = null): Result<List<AlbumCollection>> = runCatching {
        val response = get("albums", cookie)
        check(response.ok && response.json?.opt("ok") == true) { response.error ?: "Alben konnten nicht geladen werden." }
        val rows = response.json?.optJSONArray("albums") ?: error("Albumliste fehlt in der Antwort.")
        val albums = buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val id = item.optString("id").trim()
                if (id.isBlank()) continue
                // The "Album" fallback applies only when the key is missing, not when it is empty.
                // A negative track_count is clamped to 0.
                add(
                    AlbumCollection(
                        id = id,
                        ownerId = item.optString("owner_id"),
                        title = item.optString("title", "Album"),
                        artist = item.optString("artist"),
                        releaseType = item.optString("release_type", "album"),
                        coverUrl = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }),
                        releaseDate = item.optString("release_date"),
                        trackCount = item.optInt("track_count", 0).coerceAtLeast(0)
                    )
                )
            }
        }
        albums.distinctBy { it.id }
    }

    suspend fun albumMembership(cookie: String? = null): Result<List<AlbumTrackRef>> = runCatching {
        val endpoint = URL(URL(apiUrl), "obg-album-search-v1.php").toString()
        val response = request("", "GET", null, cookie, endpoint = endpoint)
        check(response.ok && response.json?.opt("ok") == true) { response.error ?: "Albumtracks konnten nicht geladen werden." }
        val rows = response.json?.optJSONArray("tracks") ?: error("Album-Trackliste fehlt in der Antwort.")
        // Unlike the album and artist lists, repeated album/track pairs are kept.
        buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val albumId = item.optString("album_id").trim()
                val trackId = item.optString("track_id").trim()
                if (albumId.isBlank() || trackId.isBlank()) continue
                // A track_number that is non-numeric, zero or negative becomes null.
                add(
                    AlbumTrackRef(
                        albumId = albumId,
                        trackId = trackId,
                        title = item.optString("track_title"),
                        artist = item.optString("track_artist"),
                        albumPosition = item.optString("track_number").toIntOrNull()?.takeIf { it > 0 }
                    )
                )
            }
        }
    }

}
