/*
 * Holds liked ids, history ids and playlists, all empty by default.
 */
package com.telmetec.app

data class LibrarySnapshot(val likedIds: Set<String> = emptySet(), val historyIds: List<String> = emptyList(), val playlists: List<UserPlaylist> = emptyList())
