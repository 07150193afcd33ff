/*
 * Immutable album metadata; AlbumCatalog sorts by releaseDate's first ten characters.
 */
package com.telmetec.app

data class AlbumCollection(val id: String, val ownerId: String, val title: String, val artist: String, val releaseType: String, val cover: String?, val releaseDate: String, val trackCount: Int)
