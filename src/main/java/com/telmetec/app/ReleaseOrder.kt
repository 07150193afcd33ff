/*
 * Orders tracks by a release date parsed from the start of each release-date string.
 */
package com.telmetec.app

import java.time.LocalDate

object ReleaseOrder {
    private fun date(raw: String): LocalDate? =
        runCatching {
            // Only the first 10 characters are parsed as ISO yyyy-MM-dd, so any time part is
            // dropped. A string that does not parse gives null.
            LocalDate.parse(
                raw.trim().take(10)
            )
        }.getOrNull()

    // Nach Veröffentlichungsdatum sortieren (neueste zuerst); ungültige Daten zuletzt.
    fun newestFirst(tracks: List<Track>): List<Track> =
        tracks.sortedWith { a, b ->
            val dateA = date(a.releaseDate) ?: LocalDate.MIN
            val dateB = date(b.releaseDate) ?: LocalDate.MIN
            // The arguments are swapped to give a descending order. The sort is stable, so equal
            // dates, including every unparsable one, keep their input order.
            compareValues(dateB, dateA)
        }
}
