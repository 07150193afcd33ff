package com.telmetec.app

import java.util.Locale

/**
 * Sorts groups by their first track's artist, ignoring case; an empty track list throws
 * NoSuchElementException.
 */
class RawChildrenArtistComparator : Comparator<Map.Entry<String, List<Track>>> {
    override fun compare(
        a: Map.Entry<String, List<Track>>,
        b: Map.Entry<String, List<Track>>,
    ) = compareValues(
        a.value.first().artist.lowercase(Locale.ROOT),
        b.value.first().artist.lowercase(Locale.ROOT),
    )
}
