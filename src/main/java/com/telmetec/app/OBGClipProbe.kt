/*
 * Probed clip metadata, where null means the value could not be read.
 */
package com.telmetec.app

data class OBGClipProbe(
    val mimeType: String?,
    val bytes: Long?,
    val durationMs: Long?,
    val displayWidth: Int?,
    val displayHeight: Int?,
    val displayName: String? = null,
)
