package com.telmetec.app

import java.net.URL

class ApiClient(
    private val apiUrl: String
) {
    internal suspend fun sharedSong(slug: String?, artist: String?, id: String?): Result<Track> = runCatching {
        val extra = mutableMapOf("slug" to slug, "artist" to artist)
        if (id != null) {
            // The same id is sent under both "ref" and "id".
            extra["ref"] = id
            extra["id"] = id
        }
        val result = request("track_resolve", "GET", null, null, extra)
        // Both the transport and the JSON "ok" must succeed. Only a Boolean true passes, not the
        // string "true".
        if (!result.ok || result.json?.opt("ok") != true) error(result.error ?: "Song konnte nicht geladen werden.")
        val track = result.json?.optJSONObject("track") ?: error("Song fehlt in der Antwort.")
        val trackId = track.optString("id")
        val audioPath = track.optString("audio").takeIf { it.isNotBlank() }
        val audioUrl = absoluteUrl(audioPath)
        if (trackId.isBlank() || audioUrl.isNullOrBlank()) error("Dieser Song ist zurzeit nicht verfügbar.")
        Track(
            id = trackId,
            title = track.optString("title", "Song"),
            artist = track.optString("artist", "OBG STREAM"),
            genre = track.optString("genre", "AI Music"),
            coverUrl = absoluteUrl(track.optString("cover").takeIf { it.isNotBlank() }),
            streamUrl = audioUrl,
            hiResMastered = track.optInt("hi_res_mastered", 0) == 1,
            streamCount = track.optInt("stream_count", 0),
            production = track.optString("production"),
            labelName = track.optString("label_name"),
            ownerId = track.optString("owner_id")
        )
    }

    suspend fun tracks(cookie: String? = null): Result<List<Track>> = runCatching {
        val result = get("tracks", cookie)
        if (!result.ok || result.json?.opt("ok") != true) error(result.error ?: "Releases konnten nicht bestätigt werden.")
        val array = result.json?.optJSONArray("tracks") ?: error("Titelliste fehlt in der Antwort.")
        // Non-object entries and entries without an id are skipped. The hi-res flag accepts both
        // the number 1 and the string "1".
        val parsed = buildList { repeat(array.length()) { index -> val item = array.optJSONObject(index); if (item != null) { val trackId = item.optString("id"); if (trackId.isNotBlank()) add(Track(id = trackId, title = item.optString("title", "Untitled"), artist = item.optString("artist", "OBG STREAM"), genre = item.optString("genre", "AI Music"), coverUrl = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }), streamUrl = absoluteUrl(item.optString("audio").takeIf { it.isNotBlank() }), hiResMastered = item.optInt("hi_res_mastered", 0) == 1 || item.optString("hi_res_mastered") == "1", streamCount = item.optInt("stream_count", 0), production = item.optString("production", ""), labelName = item.optString("label_name", ""), ownerId = item.optString("owner_id", ""), releaseDate = item.optString("release_date", ""))) } }
        }
        // distinctBy keeps the first entry for each id, before sorting.
        ReleaseOrder.newestFirst(parsed.distinctBy { it.id })
    }

    suspend fun premiumExclusiveRights(cookie: String?): Result<Map<String, Boolean>> = runCatching {
        val dedicatedUrl = URL(URL(apiUrl), "obg-premium-exclusive-info-v15.php").toString()
        val result = request("", "GET", null, cookie, url = dedicatedUrl)
        if (!result.ok || result.json?.opt("ok") != true) error("Premium-Rechte konnten nicht bestätigt werden.")
        val array = result.json?.optJSONArray("premium_tracks") ?: error("Premium-Rechteliste fehlt.")
        // Parsing is strict. A non-object entry, a blank id or a non-Boolean full_access throws,
        // and the whole map fails rather than skipping the entry.
        buildMap { repeat(array.length()) { index -> val item = array.getJSONObject(index); val trackId = item.getString("id"); require(trackId.isNotBlank() && item.opt("full_access") is Boolean); put(trackId, item.getBoolean("full_access")) } }
    }

}
