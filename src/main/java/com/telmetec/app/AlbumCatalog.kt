package com.telmetec.app

object AlbumCatalog {
    /**
     * Release dates that can't be parsed count as LocalDate.MIN and sort last; "2021-05-03T10:00"
     * is read as 2021-05-03.
     */
    fun forArtist(albums: List<AlbumCollection>, userId: String?, name: String?): List<AlbumCollection> = albums
        .filter { album ->
            when {
                // A non-blank userId always wins; the artist name is compared only when userId is
                // blank.
                !userId.isNullOrBlank() -> album.ownerId == userId
                !name.isNullOrBlank() -> album.artist.trim().equals(name.trim(), ignoreCase = true)
                else -> false
            }
        }
        .distinctBy { it.id }
        .sortedByDescending { runCatching { java.time.LocalDate.parse(it.releaseDate.trim().take(10)) }.getOrDefault(java.time.LocalDate.MIN) }

    fun rows(album: AlbumCollection, refs: List<AlbumTrackRef>, known: List<Track>): List<AlbumRow> {
        val byId = known.associateBy { it.id }
        // Refs with a positive number come first in number order; the rest keep their original
        // list order.
        return refs.withIndex()
            .filter { it.value.albumId == album.id && it.value.trackId.isNotBlank() }
            .distinctBy { it.value.trackId }
            .sortedWith(compareBy<IndexedValue<AlbumTrackRef>>({ it.value.number?.takeIf { n -> n > 0 } ?: Int.MAX_VALUE }, { it.index }))
            .mapIndexed { index, indexed ->
                val ref = indexed.value
                val track = byId[ref.trackId] ?: Track(
                    id = ref.trackId,
                    title = ref.title.ifBlank { "Track ${index + 1}" },
                    artist = ref.artist.ifBlank { album.artist },
                    genre = "",
                    cover = album.cover,
                    audio = null,
                    hiRes = false,
                    ownerId = album.ownerId
                )
                // Without a positive number, the row takes its sorted position, so the third row
                // becomes 3; the flag is true only for tracks found in known.
                AlbumRow(ref.number?.takeIf { n -> n > 0 } ?: (index + 1), track, ref.trackId in byId)
            }
    }
}
