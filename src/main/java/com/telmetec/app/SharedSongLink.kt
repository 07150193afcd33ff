/*
 * Describes a shared song link and rebuilds its canonical URL from BASE_URL, using
 * song-share-v413.php only when id is set.
 */
package com.telmetec.app

import android.net.Uri

data class SharedSongLink(val id: String?, val reference: String?, val slug: String, val artist: String) {
    /**
     * A null id or reference matches any track; a track without audio never matches.
     */
    fun matches(track: Track): Boolean = !track.audio.isNullOrBlank() && (id == null || track.id == id) && (reference == null || PublicLinks.songRef(track.id) == reference)
    fun canonical(): String = Uri.parse(
        AppConfig.BASE_URL.trimEnd('/') + "/" + if (id != null) "song-share-v413.php" else ""
    ).buildUpon()
        .appendQueryParameter("song", slug)
        .appendQueryParameter("artist", artist)
        .apply {
            if (id != null) appendQueryParameter("ref", id)
            if (reference != null) appendQueryParameter("obg_ref", reference)
        }
        .build()
        .toString()
}
