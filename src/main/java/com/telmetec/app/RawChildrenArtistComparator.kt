package com.telmetec.app

import java.util.Locale

/**
 * Sorts groups by their first track's artist, ignoring case; an empty track list throws
 * NoSuchElementException.
 */
class RawChildrenArtistComparator : Comparator<Map.Entry<Any, List<Track>>> {
    override fun compare(
        a: Map.Entry<Any, List<Track>>,
        b: Map.Entry<Any, List<Track>>,
    ) = compareValues(
        a.value.first().artist.lowercase(Locale.ROOT),
        b.value.first().artist.lowercase(Locale.ROOT),
    )
}
