/*
 * Builds an OBGClipProbe for a video the user picked, on the IO dispatcher. It first queries the
 * content resolver for the display name and byte size, then opens a MediaMetadataRetriever for
 * duration, dimensions, rotation and MIME type. Any failure becomes a failed Result, except
 * cancellation, which is rethrown so the calling coroutine still stops.
 */
package com.telmetec.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OBGClipLocalInspector {
    suspend fun inspect(context: Context, uri: Uri): Result<OBGClipProbe> = withContext(Dispatchers.IO) {
        runCatching {
            // Any scheme other than content fails this require, and runCatching turns that into a
            // failed Result carrying the message.
            require(uri.scheme == "content") { "Bitte das Video über die Android-Dateiauswahl auswählen." }
            val resolver = context.contentResolver
            var bytes: Long? = null
            var displayName: String? = null
            resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // A missing column (index -1) or a null value leaves the name null; otherwise
                    // only the first 180 characters are kept.
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) displayName = cursor.getString(nameIndex)?.take(180)
                    // An unknown size stays null, which evaluate later treats as blocking.
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) bytes = cursor.getLong(sizeIndex)
                }
            }

            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                val encodedWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull()
                val encodedHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull()
                // A missing or non-numeric rotation counts as 0, so the encoded size is used
                // unchanged.
                val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
                // Width and height are swapped for videos rotated by 90 or 270 degrees.
                val rotated = rotation % 180 != 0
                // For example, encoded 1920×1080 with rotation 90 gives a display width of 1080
                // and a height of 1920.
                val displayWidth = if (rotated) encodedHeight else encodedWidth
                val displayHeight = if (rotated) encodedWidth else encodedHeight
                // A missing or blank container MIME falls back to the resolver's type for the URI,
                // which may itself be null.
                val mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                    ?.takeIf { it.isNotBlank() } ?: resolver.getType(uri)
                OBGClipProbe(
                    mimeType = mime,
                    bytes = bytes,
                    durationMs = duration,
                    displayWidth = displayWidth,
                    displayHeight = displayHeight,
                    displayName = displayName,
                )
            } finally {
                // This runs in finally, so the retriever is released even when setDataSource or an
                // extraction throws.
                retriever.release()
            }
        }.onFailure { if (it is CancellationException) throw it }
    }
}
