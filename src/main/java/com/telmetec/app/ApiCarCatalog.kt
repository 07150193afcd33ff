/*
 * Implements CarCatalogSource on top of ApiClient, unwrapping every Result with getOrThrow so
 * request failures reach callers as thrown exceptions; album tracks are built from three separate
 * requests.
 */
package com.telmetec.app

class ApiCarCatalog(private val api: ApiClient) : CarCatalogSource {
    override suspend fun artists(cookie: String?): List<CarArtist> =
        api.artistDirectory(cookie).getOrThrow()

    override suspend fun tracks(cookie: String?): List<Track> =
        api.tracks(cookie).getOrThrow()

    override suspend fun library(cookie: String): ServerLibrary =
        api.library(cookie).getOrThrow()

    override suspend fun playlists(cookie: String): List<PlaylistSummary> =
        api.playlists(cookie).getOrThrow()

    override suspend fun playlist(id: String, cookie: String): PlaylistDetail =
        api.playlist(id, cookie).getOrThrow()

    override suspend fun createAutoPlaylist(cookie: String): PlaylistSummary =
        api.createCarPlaylist(cookie).getOrThrow()

    override suspend fun addToPlaylist(playlistId: String, trackId: String, cookie: String) {
        api.addToPlaylist(playlistId, trackId, cookie).getOrThrow()
    }

    override suspend fun albums(cookie: String?): List<AlbumCollection> =
        api.albums(cookie).getOrThrow()

    /**
     * Loads albums, album membership and all tracks separately, then lets AlbumCatalog.rows join
     * them for this album and keeps only each row's track.
     */
    override suspend fun albumTracks(id: String, cookie: String?): List<Track> {
        // singleOrNull returns null both when no album has this id and when several do, so either
        // case throws via error.
        val album = api.albums(cookie).getOrThrow()
            .singleOrNull { it.id == id }
            ?: error("Album nicht mehr verfügbar.")
        val membership = api.albumMembership(cookie).getOrThrow()
        val tracks = api.tracks(cookie).getOrThrow()
        return AlbumCatalog.rows(album, membership, tracks).map { it.track }
    }
}
