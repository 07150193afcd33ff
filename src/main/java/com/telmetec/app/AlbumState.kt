package com.telmetec.app

data class AlbumState(
    val loading: Boolean = false,
    val albums: List<AlbumCollection> = emptyList(),
    val albumTrackIds: Set<String> = emptySet(),
    val message: String? = null,
    val selected: AlbumCollection? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val rows: List<AlbumRow> = emptyList(),
    // The track to highlight in the list, e.g. the one playing; set by the caller.
    val selectedTrackId: String? = null,
) {
    // True once the selected album is fully loaded and every row has playable audio.
    val complete: Boolean get() = selected != null && !detailLoading && detailError == null && rows.isNotEmpty() && rows.size >= selected.trackCount && rows.all { it.track.audio.isNullOrBlank().not() }

    // Returns the track to start with and the playable queue, or null when the album isn't ready.
    fun selection(trackId: String? = null): Pair<Track, List<Track>>? {
        if (selected == null || detailLoading || detailError != null) return null
        // With an explicit trackId the completeness check is skipped, so a partly loaded album can
        // still start there.
        if (trackId == null && complete.not()) return null
        // Rows without audio are dropped, so the queue may be shorter than rows.
        val tracks = rows.map { it.track }.filter { it.audio.isNullOrBlank().not() }
        val current = if (trackId == null) tracks.firstOrNull() else tracks.firstOrNull { it.id == trackId }
        // Null if the requested track is absent or unplayable.
        return current?.let { it to tracks }
    }
}
