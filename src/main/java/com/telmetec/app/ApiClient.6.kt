package com.telmetec.app

import org.json.JSONObject

// This file is one part of the ApiClient class. It holds the suspending calls that load the
// library, toggle a like, register a stream and load playlists, and it relies on members that
// the other parts declare:
//   suspend fun get(action: String, cookie: String?): ApiResult
//   suspend fun post(action: String, body: JSONObject, cookie: String?): ApiResult
//   private fun absoluteUrl(path: String?): String
class ApiClient {
    suspend fun library(
        cookie: String,
    ): Result<ServerLibrary> = runCatching {
        val response = get("library", cookie)
        // Only a JSON boolean true passes, so a string "true" or 1 counts as failure.
        if (!response.ok || response.json?.opt("ok") != true) {
            throw IllegalStateException(response.error ?: "Library konnte nicht geladen werden.")
        }
        val likesField = response.json?.optJSONArray("likes")
            ?: throw IllegalStateException("Like-Liste fehlt in der Antwort.")
        val historyField = response.json?.optJSONArray("history")
            ?: throw IllegalStateException("Hörverlauf fehlt in der Antwort.")
        val liked = buildSet {
            for (index in 0 until likesField.length()) {
                val id = likesField.optString(index).trim()
                // Whitespace-only ids are skipped after trimming.
                if (id.isNotBlank()) add(id)
            }
        }
        // Keep only the 30 most recent distinct history entries.
        val history = buildList {
            for (index in 0 until historyField.length()) {
                val id = historyField.optString(index).trim()
                if (id.isNotBlank()) add(id)
            }
        }.distinct().take(30)
        ServerLibrary(likedIds = liked, historyIds = history)
    }

    suspend fun likeToggle(
        trackId: String,
        cookie: String,
    ): Result<Boolean> = runCatching {
        val body = JSONObject()
            .put("track_id", trackId)
        val response = post("like_toggle", body, cookie)
        val json = response.json
        // getBoolean would also accept the strings "true" and "false". The type check lets only a
        // real boolean through.
        if (!response.ok || json == null || json.opt("ok") != true || json.opt("liked") !is Boolean) {
            throw IllegalStateException(
                response.error
                    ?: "Like-Status wurde nicht bestätigt. Bitte aktualisieren.",
            )
        }
        json.getBoolean("liked")
    }

    suspend fun stream(
        trackId: String,
        cookie: String,
    ): Result<Unit> = runCatching {
        val body = JSONObject()
            .put("track_id", trackId)
        val response = post("stream", body, cookie)
        // Only the transport status is checked here. The body's "ok" field is not read.
        if (!response.ok) {
            throw IllegalStateException(
                response.error
                    ?: "Stream konnte nicht registriert werden.",
            )
        }
    }
    suspend fun playlists(cookie: String): Result<List<PlaylistSummary>> = runCatching {
        val response = get("playlists", cookie)
        if (!response.ok || response.json?.opt("ok") != true) {
            throw IllegalStateException(response.error ?: "Playlists konnten nicht geladen werden.")
        }
        val array = response.json?.optJSONArray("playlists")
            ?: throw IllegalStateException("Playlist-Liste fehlt in der Antwort.")
        buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects or have a blank id are skipped. The first entry per
                // id wins.
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                add(
                    PlaylistSummary(
                        id = id,
                        name = item.optString("name", "Playlist"),
                        trackCount = item.optInt("track_count", 0),
                        coverUrl = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }),
                    ),
                )
            }
        }.distinctBy { it.id }
    }
}
