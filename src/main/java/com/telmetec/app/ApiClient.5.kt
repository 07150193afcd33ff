package com.telmetec.app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject

data class Top100LiveChoiceTrack(
    val id: String,
    val title: String,
    val artist: String,
    val coverUrl: String?,
    val selected: Boolean,
    val position: Int?,
)

data class Top100LiveChoices(
    val tracks: List<Top100LiveChoiceTrack>,
    val selectedCount: Int,
    val limit: Int,
    val mode: String,
)

data class Top100Payload(
    val released: Boolean,
    val mode: String,
    val entries: List<ChartEntry>,
)

data class ApiResult(
    val ok: Boolean,
    val status: Int,
    val text: String,
    val json: JSONObject?,
    val headers: Map<String, List<String>> = emptyMap(),
    val error: String? = null,
)

class ApiClient(private val config: AppConfig, private val ctx: Context) {
    private val json = "application/json; charset=utf-8".toMediaType()

    // ────────── artist: top-100 live choices ──────────
    suspend fun artistTop100LiveChoices(cookie: String?): Result<Top100LiveChoices> = runCatching {
        val res = get("artist_top100_live_choices", cookie)
        if (!res.ok) error(res.error ?: "Top-100-Auswahl konnte nicht geladen werden.")
        // A missing body counts as an empty object and yields no tracks.
        val data = res.json ?: JSONObject()
        val tracksArr = data.optJSONArray("tracks")
        val tracks = mutableListOf<Top100LiveChoiceTrack>()
        if (tracksArr != null) {
            for (i in 0 until tracksArr.length()) {
                val o = tracksArr.optJSONObject(i) ?: continue
                tracks += Top100LiveChoiceTrack(
                    id = o.optString("id"),
                    title = o.optString("title", "Untitled"),
                    artist = o.optString("artist", "NORTHWIND RADIO"),
                    coverUrl = absoluteUrl(o.optString("cover").takeIf { it.isNotBlank() }),
                    selected = o.optInt("selected", 0) == 1 || o.optBoolean("selected", false),
                    position = if (o.isNull("position")) null else o.optInt("position", 0).takeIf { it > 0 },
                )
            }
        }
        Top100LiveChoices(
            tracks = tracks,
            selectedCount = data.optInt("selected_count", tracks.count { it.selected }),
            limit = data.optInt("limit", 3).coerceAtLeast(1),
            mode = data.optString("mode", "offline"),
        )
    }

    suspend fun saveArtistTop100LiveChoices(trackIds: List<String>, cookie: String?): Result<List<String>> = runCatching {
        // Duplicates are removed before the cap, so ["a","a","b","c"] sends a, b, c. The cap is 3
        // whatever limit the server reported.
        val unique = trackIds.distinct().take(3)
        val ids = JSONArray().apply { unique.forEach { put(it) } }
        val res = post("artist_top100_live_choices_save", JSONObject().put("track_ids", ids), cookie)
        if (!res.ok) error(res.error ?: "Top-100-Auswahl konnte nicht gespeichert werden.")
        // Returns the ids the server confirms, not the ones sent, with blank ids dropped.
        val savedArr = res.json?.optJSONArray("track_ids")
        val saved = mutableListOf<String>()
        if (savedArr != null) {
            for (i in 0 until savedArr.length()) savedArr.optString(i).takeIf { it.isNotBlank() }?.let(saved::add)
        }
        saved
    }

    // ────────── top-100 chart ──────────
    suspend fun top100(cookie: String? = null): Result<Top100Payload> = runCatching {
        val res = get("top100", cookie)
        // Passes only when the body's "ok" is the boolean true; a string "true" or a number 1
        // still raises the error.
        if (!res.ok || res.json?.opt("ok") != true) error(res.error ?: "AI Top 100 konnten nicht bestätigt werden.")
        val data = res.json ?: error("Chartantwort fehlt.")
        val chartArr = data.optJSONArray("chart") ?: error("Chartliste fehlt in der Antwort.")
        val entries = mutableListOf<ChartEntry>()
        // The fallback position uses the raw array index, so skipped items still count: if item 0
        // is skipped, item 1 gets position 2.
        for (i in 0 until chartArr.length()) {
            val o = chartArr.optJSONObject(i) ?: continue
            val entryId = o.optString("entry_id"); if (entryId.isBlank()) continue
            val trackId = o.optString("track_id"); if (trackId.isBlank()) continue
            entries += ChartEntry(
                entryId = o.optString("entry_id"),
                trackId = o.optString("track_id"),
                position = o.optInt("position", i + 1),
                title = o.optString("title", "Untitled"),
                artist = o.optString("artist", "NORTHWIND RADIO"),
                coverUrl = absoluteUrl(o.optString("cover").takeIf { it.isNotBlank() }),
                audioUrl = absoluteUrl(o.optString("audio").takeIf { it.isNotBlank() }),
                hiResMastered = o.optInt("hi_res_mastered", 0) == 1 || o.optString("hi_res_mastered") == "1",
                votes = o.optInt("votes", 0),
                movementState = o.optString("movement_state", "same"),
            )
        }
        Top100Payload(
            released = data.optBoolean("released", false),
            mode = data.optJSONObject("settings")?.optString("top100_mode", "offline") ?: "offline",
            entries = entries.distinctBy { it.entryId },
        )
    }

}
