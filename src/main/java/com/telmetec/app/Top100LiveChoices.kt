/*
 * Groups choice tracks with a count, limit and mode; selectedCount is stored, not computed from
 * tracks.
 */
package com.telmetec.app

data class Top100LiveChoices(
    val tracks: List<Top100LiveChoiceTrack>,
    val selectedCount: Int,
    val limit: Int,
    val mode: String
)
