/*
 * Describes one video clip; coverUrl may be null, and createdAt is kept as text.
 */
package com.telmetec.app

data class OBGClip(
    val id: String,
    val videoUrl: String,
    val title: String,
    val artist: String,
    val coverUrl: String?,
    val createdAt: String
)
