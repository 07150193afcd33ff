/*
 * Defines the suspend catalog calls that CarLibrary awaits, each taking the account cookie. Album
 * and album-track lookups default to empty lists. Creating or adding to a playlist fails unless an
 * implementation overrides it.
 */
package com.telmetec.app

interface CarCatalogSource {
    suspend fun library(cookie: String): ServerLibrary
    suspend fun playlists(cookie: String): List<PlaylistSummary>
    suspend fun tracks(cookie: String?): List<Track>
    suspend fun albums(cookie: String?): List<AlbumCollection> = emptyList()
    /**
     * Null, the default, makes CarLibrary build its artist folders from the catalog tracks
     * instead.
     */
    suspend fun artists(cookie: String?): List<CarArtist>? = null
    suspend fun playlist(id: String, cookie: String): PlaylistDetail
    suspend fun createAutoPlaylist(cookie: String): PlaylistSummary {
        error("Auto-Playlist konnte nicht erstellt werden.")
    }
    suspend fun addToPlaylist(
        playlistId: String,
        trackId: String,
        cookie: String,
    ) {
        error("Playlist-Speichern nicht verfügbar.")
    }
    suspend fun albumTracks(id: String, cookie: String?): List<Track> = emptyList()
}
