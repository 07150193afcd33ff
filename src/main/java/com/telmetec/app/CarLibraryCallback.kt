package com.telmetec.app

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

private fun CarNode.toMediaItem(): MediaItem {
    val item = MediaItem.Builder().setMediaId(id)
    // Browsable nodes are typed as mixed folders. Nodes without a cover fall back to the bundled
    // app icon resource.
    val metadata = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setIsBrowsable(browsable)
        .setIsPlayable(playable)
        .setMediaType(
            if (browsable) MediaMetadata.MEDIA_TYPE_FOLDER_MIXED
            else MediaMetadata.MEDIA_TYPE_MUSIC,
        )
        .setExtras(
            Bundle().apply {
                // All three content style hints use the same value, so single items, folders and
                // playable children look alike.
                putInt("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT", 2)
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
            },
        )
        .setArtworkUri(
            Uri.parse(
                cover
                    ?: "android.resource://com.telmetec.app.preview059/${R.drawable.obg_stream_app_icon_source}",
            ),
        )
        .build()
    return item.setMediaMetadata(metadata).build()
}
/**
 * Builds a playable leaf that points at the audio URI. Every track gets the same album title.
 */
private fun Track.toPlaybackItem(): MediaItem {
    val item = MediaItem.Builder().setMediaId(id).setUri(audio)
    val metadata = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setAlbumTitle("OBG STREAM")
        .setIsBrowsable(false)
        .setIsPlayable(true)
        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        .setExtras(
            Bundle().apply {
                // Null strings are stored as null entries in the bundle.
                putString("genre", genre)
                putBoolean("hiRes", hiRes)
                putInt("streamCount", streamCount)
                putString("production", production)
                putString("label", label)
                putString("ownerId", ownerId)
            },
        )
    // Artwork is set only when the cover passes trustedObgUri. Otherwise the item has no artwork,
    // not the icon fallback.
    cover
        ?.takeIf(::trustedObgUri)
        ?.let(Uri::parse)
        ?.let(metadata::setArtworkUri)
    return item.setMediaMetadata(metadata.build()).build()
}
