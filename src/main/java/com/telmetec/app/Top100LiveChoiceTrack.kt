/*
 * Holds one Top 100 choice track with its selection flag; cover and position may be null.
 */
package com.telmetec.app

data class Top100LiveChoiceTrack(
    val id: String,
    val title: String,
    val artist: String,
    val cover: String?,
    val selected: Boolean,
    val position: Int?
)
