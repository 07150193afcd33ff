package com.telmetec.app

import java.util.Locale

/**
 * Uses Locale.ROOT so the case-insensitive order is the same on every device locale.
 */
class RawChildrenNameComparator : Comparator<CarArtist> {
    override fun compare(a: CarArtist, b: CarArtist) =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
