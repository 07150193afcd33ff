package com.telmetec.app

/**
 * followerCount: a follow toggle replaces it with the server's.
 */
data class ArtistPagePayload(val profile: ArtistProfile, val tracks: List<Track>, val followerCount: Int, val following: Boolean)
