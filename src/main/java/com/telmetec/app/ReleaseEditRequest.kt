/*
 * Immutable value carrying a release's editable text fields plus an optional cover Uri.
 */
package com.telmetec.app

import android.net.Uri

data class ReleaseEditRequest(
    val id: String,
    val title: String,
    val artist: String,
    val genre: String,
    val production: String,
    val label: String,
    val coverUri: Uri?
)
