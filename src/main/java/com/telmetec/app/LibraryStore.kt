/*
 * Keeps a user's liked ids, history ids and playlists as JSON strings in private
 * SharedPreferences, tagged with an owner value derived from the account cookie. load returns data
 * only when that owner matches the current cookie, and save writes all the keys together.
 */
package com.telmetec.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LibraryStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    private val legacy: SharedPreferences = context.getSharedPreferences(LEGACY_STORE, Context.MODE_PRIVATE)

    fun clear() {
        prefs.edit().clear().apply()
        legacy.edit().clear().apply()
    }

    fun load(cookie: String?): LibrarySnapshot {
        // Every load empties the older store, so its contents are never read back.
        legacy.edit().clear().apply()

        // A null or blank cookie, or data saved under another account, gives an empty snapshot
        // instead of someone else's library.
        if (cookie.isNullOrBlank() || prefs.getString("owner", null) != accountFingerprint(cookie)) {
            return LibrarySnapshot()
        }

        // Each section is parsed on its own, so malformed JSON empties only that section.
        val liked = runCatching {
            val array = JSONArray(prefs.getString("liked", "[]"))
            buildSet { for (i in 0 until array.length()) add(array.optString(i)) }
        }.getOrDefault(emptySet())

        val history = runCatching {
            val array = JSONArray(prefs.getString("history", "[]"))
            buildList { for (i in 0 until array.length()) add(array.optString(i)) }
        }.getOrDefault(emptyList())

        val playlists = runCatching {
            val array = JSONArray(prefs.getString("playlists", "[]"))
            buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    val obj = array.optJSONObject(i) ?: continue
                    val tracks = obj.optJSONArray("track_ids") ?: JSONArray()
                    // A missing track_count falls back to the number of stored ids, and a negative
                    // count such as -3 becomes 0; a blank cover becomes null.
                    add(UserPlaylist(
                        id = obj.optString("id"),
                        name = obj.optString("name", "Playlist"),
                        trackIds = buildList { for (j in 0 until tracks.length()) add(tracks.optString(j)) },
                        trackCount = obj.optInt("track_count", tracks.length()).coerceAtLeast(0),
                        cover = obj.optString("cover").takeIf { it.isNotBlank() }
                    ))
                }
            }
        }.getOrDefault(emptyList())

        return LibrarySnapshot(liked, history, playlists)
    }

    fun save(snapshot: LibrarySnapshot, cookie: String?) {
        // Without a cookie nothing is written and the stored data is left as it was.
        if (cookie.isNullOrBlank()) return
        val likedArray = JSONArray().apply { snapshot.likedIds.forEach { put(it) } }
        val historyArray = JSONArray().apply { snapshot.historyIds.forEach { put(it) } }
        val playlistsArray = JSONArray()
        // A null cover is stored as an empty string, which load turns back into null.
        snapshot.playlists.forEach { playlist ->
            playlistsArray.put(JSONObject()
                .put("id", playlist.id)
                .put("name", playlist.name)
                .put("track_count", playlist.trackCount)
                .put("cover", playlist.cover.orEmpty())
                .put("track_ids", JSONArray().apply { playlist.trackIds.forEach { put(it) } }))
        }
        // One editor writes owner and data together, and apply commits them asynchronously.
        prefs.edit()
            .putString("owner", accountFingerprint(cookie))
            .putString("liked", likedArray.toString())
            .putString("history", historyArray.toString())
            .putString("playlists", playlistsArray.toString())
            .apply()
    }

    companion object {
        private const val STORE_NAME = "obg_stream_library_v2"
        private const val LEGACY_STORE = "obg_stream_library_v1"
    }
}
