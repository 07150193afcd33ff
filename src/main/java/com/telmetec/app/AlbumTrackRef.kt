/*
 * References one album track by album and track ID, with display details; number may be null.
 */
package com.telmetec.app

data class AlbumTrackRef(val albumId: String, val trackId: String, val title: String, val artist: String, val number: Int?)
