package com.telmetec.app

/**
 * followingCount holds the artist's follower count; a follow toggle replaces it with the server's.
 */
data class ArtistPagePayload(val profile: ArtistProfile, val tracks: List<Track>, val followingCount: Int, val following: Boolean)
