package com.telmetec.app

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owner-scoped saved queue so a process/task death can restore the actual
 * playback — the queue and the position within it — not only the current
 * track but the queue it came from. Cleared on owner mismatch.
 */
class PlaybackSnapshot(private val prefs: SharedPreferences) {

    data class Restored(val items: List<MediaItem>, val index: Int, val position: Long)

    /**
     * Hex SHA-256 of the cookie, 64 characters, so the raw cookie is never stored. A null cookie
     * hashes the same as the literal "guest".
     */
    private fun owner(cookie: String?): String {
        val bytes = (cookie ?: "guest").toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    fun clear() { prefs.edit().clear().apply() }

    /** Persist the player's whole current queue. Bounded. */
    fun save(player: Player, cookie: String?) {
        if (player.mediaItemCount == 0 || player.currentMediaItemIndex < 0) return
        // Returns without writing, so any earlier snapshot stays in place.
        if (player.mediaItemCount > 500) return   // oversized queue carries no snapshot
        val items = (0 until player.mediaItemCount).map { player.getMediaItemAt(it) }
        saveSelection(items, player.currentMediaItemIndex, player.currentPosition, cookie)
    }

    /** Persist an explicit (already-bounded) selection for restore. */
    fun saveSelection(queue: List<MediaItem>, currentIndex: Int, position: Long, cookie: String?) {
        // Same 1..500 bound that restore enforces, so anything written here can be read back.
        if (queue.isEmpty() || queue.size >= 501 || currentIndex < 0 || currentIndex >= queue.size) return
        val arr = JSONArray()
        for (item in queue) {
            // Only HTTPS-local entries can be persisted — a single non-local,
            // missing-URI or non-HTTPS item aborts the whole save.
            val local = item.localConfiguration ?: return
            val uri = local.uri
            if (uri == null || uri.scheme != "https") return
            arr.put(JSONObject()
                .put("id", item.mediaId)
                .put("uri", uri.toString())
                .put("title", item.mediaMetadata.title?.toString() ?: "")
                .put("artist", item.mediaMetadata.artist?.toString() ?: "")
                .put("album", item.mediaMetadata.albumTitle?.toString() ?: "")
                .put("art", item.mediaMetadata.artworkUri?.toString() ?: "")
                .put("clip", item.clippingConfiguration.endPositionMs)
                .put("genre", item.mediaMetadata.extras?.getString("genre") ?: "AI Music")
                .put("hiRes", item.mediaMetadata.extras?.getBoolean("hiRes") ?: false)
                .put("streamCount", item.mediaMetadata.extras?.getInt("streamCount") ?: 0)
                .put("production", item.mediaMetadata.extras?.getString("production") ?: "")
                .put("label", item.mediaMetadata.extras?.getString("label") ?: "")
                .put("ownerId", item.mediaMetadata.extras?.getString("ownerId") ?: ""))
        }
        val obj = JSONObject()
            .put("owner", owner(cookie))
            .put("items", arr)
            .put("index", currentIndex)
            .put("position", position.coerceAtLeast(0))
        // apply() writes in the background, so a process death right after this call may still
        // lose the snapshot.
        prefs.edit().putString("snapshot", obj.toString()).apply()
    }

    /** Rebuild the queue on cold start/service recreation. Owner mismatch or
     *  any malformed/over-bound entry → null (clean empty state, nothing
     *  half-restored). */
    fun restore(cookie: String?): Restored? {
        // Any failure on this path → no restored queue, instead of throwing.
        return runCatching {
            val raw = prefs.getString("snapshot", null) ?: return null
            val obj = JSONObject(raw)
            // This wipes every key in these prefs, not only "snapshot", so another owner's queue
            // never survives to a later restore.
            if (obj.optString("owner") != owner(cookie)) { clear(); return null }
            val arr = obj.getJSONArray("items")
            if (arr.length() !in 1..500) return null
            val items = (0 until arr.length()).map { i ->
                val entry = arr.getJSONObject(i)
                val uri = Uri.parse(entry.getString("uri"))
                // Re-validate the HTTPS contract on restore: a non-HTTPS
                // entry fails the whole restore → null, so a tampered
                // snapshot can never rebuild an unsafe queue.
                require(uri.scheme == "https")
                MediaItem.Builder()
                    .setMediaId(entry.getString("id"))
                    .setUri(uri)
                    .setMediaMetadata(MediaMetadata.Builder()
                        .setTitle(entry.optString("title"))
                        .setArtist(entry.optString("artist"))
                        .setAlbumTitle(entry.optString("album"))
                        .setExtras(Bundle().apply {
                            // Same fallback genre that save uses when the extra is absent.
                            putString("genre", entry.optString("genre", "AI Music"))
                            putBoolean("hiRes", entry.optBoolean("hiRes"))
                            putInt("streamCount", entry.optInt("streamCount"))
                            putString("production", entry.optString("production"))
                            putString("label", entry.optString("label"))
                            putString("ownerId", entry.optString("ownerId"))
                        })
                        .apply {
                            // Save writes "" for missing artwork, so blank means none rather than
                            // an empty Uri.
                            val art = entry.optString("art").ifBlank { null }
                            if (art != null) setArtworkUri(Uri.parse(art))
                        }
                        .build())
                    .apply {
                        // A missing key reads as -1. Only a positive end is re-applied, so an
                        // unclipped item saved with the library's end-of-source marker comes back
                        // unclipped.
                        val clip = entry.optLong("clip", -1L)
                        if (clip > 0) setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder().setEndPositionMs(clip).build()
                        )
                    }
                    .build()
            }
            // Checked only after the items are built, against their actual count.
            val index = obj.getInt("index")
            if (index !in items.indices) return null
            // Clamped to 0..86,400,000 ms (24 h), so a negative or absurd stored value can't seek
            // out of range.
            val position = obj.optLong("position").coerceIn(0, 24 * 60 * 60 * 1000L)
            Restored(items, index, position)
        }.getOrNull()
    }
}
