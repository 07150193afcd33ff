/*
 * Holds the metadata, three rights flags and Android Uris for one single-release upload; the audio
 * Uri is required and the cover may be null.
 */
package com.telmetec.app

import android.net.Uri

data class SingleReleaseUpload(
  val title: String,
  val artist: String,
  val production: String,
  val label: String,
  val genre: String,
  val aiTool: String,
  val aiUsage: String,
  val rightsOriginal: Boolean,
  val rightsLicensed: Boolean,
  val rightsSamples: Boolean,
  val audioUri: Uri,
  val coverUri: Uri?,
)
