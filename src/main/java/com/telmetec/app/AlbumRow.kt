package com.telmetec.app

/**
 * Pairs a track with its number in an album listing.
 */
data class AlbumRow(val number: Int, val track: Track)
