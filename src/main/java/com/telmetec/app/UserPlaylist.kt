/*
 * Playlist record; trackCount defaults to the number of given track ids.
 */
package com.telmetec.app

data class UserPlaylist(
    val id: String,
    val name: String,
    val trackIds: List<String>,
    val trackCount: Int = trackIds.size,
    val cover: String? = null
)
