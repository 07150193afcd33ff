package com.telmetec.app

/**
 * Pairs a track with its number in an album listing; inLibrary when the track was found among the
 * known tracks rather than rebuilt from the album reference.
 */
data class AlbumRow(val number: Int, val track: Track, val inLibrary: Boolean = false) {
    // Only rows with audio can be played.
    val available: Boolean get() = !track.audio.isNullOrBlank()
    val message: String? get() = if (available) null else "Nicht verfügbar"
}

/** The tracks of the playable rows, in album order. */
fun List<AlbumRow>.playable(): List<Track> = filter { it.available }.map { it.track }
