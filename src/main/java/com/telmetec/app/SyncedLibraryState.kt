/*
 * Immutable snapshot of synced library data with per-playlist and per-like loading, saving and
 * error tracking; every field has a default, so SyncedLibraryState() is an empty, idle state, and
 * changes go through copy().
 */
package com.telmetec.app

data class SyncedLibraryState(
    val likedIds: Set<String> = emptySet(),
    val historyIds: List<String> = emptyList(),
    val playlists: List<PlaylistSummary> = emptyList(),
    val playlistTracks: Map<String, List<Track>> = emptyMap(),
    val loading: Boolean = false,
    val mutationRequiresRefresh: Boolean = false,
    val error: String? = null,
    val playlistLoading: Set<String> = emptySet(),
    val playlistErrors: Map<String, String> = emptyMap(),
    val playlistSaving: Set<String> = emptySet(),
    val likeSaving: Set<String> = emptySet(),
    val creatingPlaylist: Boolean = false,
    val sessionEpoch: Long = 0L
)
