/*
 * Turns a clips bootstrap JSON response into a list of OBGClip values and accepts several
 * alternative key names for the wrapper object, the clip array and each field. An "ok" flag that
 * is present and false becomes an exception carrying the server message.
 */
package com.telmetec.app

import org.json.JSONObject

object OBGClipsContract {
    fun readBootstrap(json: JSONObject): List<OBGClip> {
        if (json.has("ok") && !json.optBoolean("ok")) {
            throw IllegalStateException(json.optString("message").ifBlank { "Clips sind derzeit nicht erreichbar." })
        }
        // Fields are looked up in "bootstrap", then in "data", then on the root object itself.
        val data = json.optJSONObject("bootstrap") ?: json.optJSONObject("data") ?: json
        val array = data.optJSONArray("clips")
            ?: data.optJSONArray("feed")
            ?: data.optJSONArray("items")
            ?: json.optJSONArray("clips")
            ?: json.optJSONArray("feed")
            ?: return emptyList()
        // Only the first 150 array slots are read before filtering, so 150 slots with 10 invalid
        // entries yield at most 140 clips; distinctBy then keeps the first clip for each id.
        return (0 until minOf(array.length(), 150)).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id").trim().take(100)
            val videoUrl = OBGClipUrls.video(item.optString("video_url").ifBlank { item.optString("video").ifBlank { item.optString("media_url") } }) ?: return@mapNotNull null
            if (id.isBlank()) return@mapNotNull null
            val artist = item.optJSONObject("artist") ?: item.optJSONObject("user")
            OBGClip(
                id,
                videoUrl,
                item.optString("title").ifBlank { item.optString("caption", "OBG CLIP") }.take(160),
                item.optString("artist_name").ifBlank { artist?.optString("name").orEmpty().ifBlank { item.optString("username") } }.take(100),
                OBGClipUrls.video(item.optString("poster_url").ifBlank { item.optString("cover") }),
                item.optString("created_at")
            )
        }.distinctBy { it.id }
    }
}
