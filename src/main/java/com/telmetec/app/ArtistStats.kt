/*
 * Plain value holder for release and stream totals with a per-track count map.
 */
package com.telmetec.app

data class ArtistStats(
    val releaseCount: Int,
    val streamCount: Int,
    val perTrack: Map<String, Int>,
)
