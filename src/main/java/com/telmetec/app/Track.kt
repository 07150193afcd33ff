/*
 * Immutable track record: cover and audio may be null, while stream count and the later text
 * fields have defaults.
 */
package com.telmetec.app

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val genre: String,
    val cover: String?,
    val audio: String?,
    val hiRes: Boolean,
    val streamCount: Int = 0,
    val production: String = "",
    val label: String = "",
    val ownerId: String = "",
    val releaseDate: String = ""
)
