/*
 * Holds one ad's id, title, media type and media URL.
 */
package com.telmetec.app

data class StreamAd(
    val id: Int,
    val title: String,
    val mediaType: String,
    val mediaUrl: String
)
