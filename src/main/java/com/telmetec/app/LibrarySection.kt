/*
 * Names the four sections the library screen can show.
 */
package com.telmetec.app

enum class LibrarySection { OVERVIEW, LIKES, HISTORY, PLAYLISTS }
