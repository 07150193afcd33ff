/*
 * Holds the text metadata, two rights flags and the content URIs of the tracks and the optional
 * cover for one album release upload.
 */
package com.telmetec.app

import android.net.Uri

/**
 * trackTitles defaults to empty, and nothing here ties its length to trackUris.
 */
data class AlbumReleaseUpload(
    val title: String,
    val artist: String,
    val production: String,
    val label: String,
    val releaseType: String,
    val genre: String,
    val aiTool: String,
    val aiUsage: String,
    val rightsOriginal: Boolean,
    val rightsLicensed: Boolean,
    val trackUris: List<Uri>,
    val coverUri: Uri?,
    val trackTitles: List<String> = emptyList(),
)
