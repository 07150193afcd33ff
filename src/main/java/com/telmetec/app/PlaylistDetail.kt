/*
 * Playlist with its id, name and ordered tracks.
 */
package com.telmetec.app

data class PlaylistDetail(val id: String, val name: String, val tracks: List<Track>)
