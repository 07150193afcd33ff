/*
 * Checks artist release uploads on the device and sends them as multipart posts through
 * MultipartUpload to one of three configured URLs. There are three kinds: single tracks, albums or
 * EPs, and metadata edits of an existing release. Each public upload method runs inside attempt,
 * which moves the work to the IO dispatcher and turns any Exception, including the German
 * validation messages, into a failed UploadResult. The audio and cover helpers check names, MIME
 * types and image bounds, then wrap each file as an UploadFile limited by MAX_FILE_BYTES. The
 * cookie and isCurrent callback pass unchanged to MultipartUpload.post, and a blank server message
 * falls back to a fixed success text.
 */
package com.telmetec.app

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ArtistUploadClient(
    private val resolver: ContentResolver,
    cacheDir: File,
    private val singleUrl: String = AppConfig.SINGLE_UPLOAD_URL,
    private val albumUrl: String = AppConfig.ALBUM_UPLOAD_URL,
    private val updateUrl: String = AppConfig.RELEASE_UPDATE_URL
) {

    /**
     * Shares the same resolver as the name, type and bounds checks below, so files are read
     * through one provider.
     */
    private val multipart = MultipartUpload(resolver, cacheDir)

    suspend fun uploadSingle(request: SingleReleaseUpload, cookie: String, isCurrent: () -> Boolean = { true }): UploadResult = attempt {
        validateRelease(request.title, request.artist, request.genre, request.aiTool, request.rightsOriginal, request.rightsLicensed)
        // This runs after validateRelease, so a missing required field is reported before the
        // sample rule.
        if (request.rightsSamples && !request.rightsLicensed) throw IllegalArgumentException("Für Samples ist eine Lizenz erforderlich.")
        val cover = request.coverUri ?: throw IllegalArgumentException("Cover mit 3000 × 3000 Pixeln erforderlich.")
        // Only single uploads send rights_samples, appended to the field list shared with albums.
        val fields = releaseFields(request.title, request.artist, request.production, request.label, request.genre, request.aiTool, request.aiUsage, request.rightsOriginal, request.rightsLicensed) +
            ("rights_samples" to if (request.rightsSamples) "1" else "0")
        // A single release needs the cover at exactly 3000 × 3000, not just square.
        val files = listOf(audio("audio", request.audioUri, "track.mp3"), cover(cover, exact = true))
        val json = multipart.post(singleUrl, cookie, fields, files, isCurrent)
        UploadResult(true, json.optString("message").ifBlank { "Release wurde hochgeladen." })
    }

    suspend fun uploadAlbum(request: AlbumReleaseUpload, cookie: String, isCurrent: () -> Boolean = { true }): UploadResult = attempt {
        validateRelease(request.title, request.artist, request.genre, request.aiTool, request.rightsOriginal, request.rightsLicensed)
        // The range is inclusive, so 21 URIs are rejected before any file is inspected.
        if (request.trackUris.size !in 1..20) throw IllegalArgumentException("Bitte 1 bis 20 Tracks auswählen.")
        if (request.releaseType !in setOf("album", "ep")) throw IllegalArgumentException("Ungültiger Release-Typ.")
        // An empty title list is allowed and means every title is derived from its file name;
        // otherwise the lengths must match one to one.
        if (request.trackTitles.isNotEmpty() && request.trackTitles.size != request.trackUris.size) {
            throw IllegalArgumentException("Tracktitel und Audiodateien passen nicht zusammen.")
        }
        val cover = request.coverUri ?: throw IllegalArgumentException("Cover mit 3000 × 3000 Pixeln erforderlich.")
        // The list is mutable so release_type and the per-track titles can be appended.
        val fields = releaseFields(request.title, request.artist, request.production, request.label, request.genre, request.aiTool, request.aiUsage, request.rightsOriginal, request.rightsLicensed).toMutableList()
        fields += "release_type" to request.releaseType
        val files = mutableListOf(cover(cover, exact = true))
        // The fields track_titles[] and tracks[] grow in the same order, so position pairs them.
        // For example, index 0 with a blank title and display name "Intro.mp3" sends the title
        // "Intro".
        request.trackUris.forEachIndexed { index, uri ->
            val file = audio("tracks[]", uri, "track-${index + 1}.mp3")
            // Missing or blank titles fall back to the file name without extension
            val title = request.trackTitles.getOrNull(index)?.trim().orEmpty().ifBlank { file.filename.substringBeforeLast('.') }
            fields += "track_titles[]" to title
            files += file
        }
        val json = multipart.post(albumUrl, cookie, fields, files, isCurrent)
        UploadResult(true, json.optString("message").ifBlank { "Album / EP wurde hochgeladen." })
    }

    suspend fun updateRelease(request: ReleaseEditRequest, cookie: String, isCurrent: () -> Boolean = { true }): UploadResult = attempt {
        // Edits need no AI tool or rights confirmation, unlike new releases.
        if (request.id.isBlank() || request.title.isBlank() || request.artist.isBlank() || request.genre.isBlank()) {
            throw IllegalArgumentException("Titel, Künstler und Genre sind erforderlich.")
        }
        val fields = listOf(
            "id" to request.id,
            "title" to request.title.trim(),
            "artist" to request.artist.trim(),
            "genre" to request.genre.trim(),
            "production" to request.production.trim(),
            "label" to request.label.trim()
        )
        // The cover is optional here and only has to be square and at most 3000 pixels wide.
        val files = listOfNotNull(request.coverUri?.let { cover(it, exact = false) })
        val json = multipart.post(updateUrl, cookie, fields, files, isCurrent)
        UploadResult(true, json.optString("message").ifBlank { "Release aktualisiert." })
    }

    /**
     * Returns null if no descriptor opens, if the length is negative (unknown) or if anything
     * throws.
     */
    fun sizeOf(uri: Uri): Long? = runCatching {
        resolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { size -> size >= 0 } }
    }.getOrNull()

    private fun audio(field: String, uri: Uri, fallback: String): UploadFile {
        val name = MultipartUpload.displayName(resolver, uri) ?: fallback
        // Only the extension is checked, case-insensitively, so "Song.MP3" passes whatever its
        // content.
        if (!name.endsWith(".mp3", true)) throw IllegalArgumentException("Nur MP3-Dateien bis 10 MB verwenden.")
        return UploadFile(field, uri, name, "audio/mpeg", MAX_FILE_BYTES)
    }

    private fun cover(uri: Uri, exact: Boolean): UploadFile {
        val name = MultipartUpload.displayName(resolver, uri) ?: "cover.jpg"
        // The MIME type reported by the provider wins. The extension map applies only when the
        // provider has none, and an unknown extension yields "", which fails the check below.
        val mime = resolver.getType(uri) ?: when (name.substringAfterLast('.').lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; else -> ""
        }
        if (mime !in setOf("image/jpeg", "image/png", "image/webp")) {
            throw IllegalArgumentException("Cover als JPG, PNG oder WebP auswählen.")
        }
        // Only the image bounds are read, the bitmap itself is not decoded
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the stream cannot be opened or decoded, outWidth is not positive and the square check
        // rejects the cover.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        val square = options.outWidth > 0 && options.outWidth == options.outHeight
        // With exact set, only 3000 passes. Otherwise 2000 × 2000 passes and 3200 × 3200 fails.
        val size = if (exact) options.outWidth == 3000 else options.outWidth <= 3000
        if (!square || !size) {
            throw IllegalArgumentException(
                if (exact) "Cover muss 3000 × 3000 Pixel groß sein."
                else "Cover muss quadratisch und höchstens 3000 × 3000 Pixel groß sein."
            )
        }
        return UploadFile("cover", uri, name, mime, MAX_FILE_BYTES)
    }

    private fun validateRelease(title: String, artist: String, genre: String, tool: String, original: Boolean, licensed: Boolean) {
        if (title.isBlank() || artist.isBlank() || genre.isBlank() || tool.isBlank()) {
            throw IllegalArgumentException("Titel, Künstler, Genre und AI-Tool sind erforderlich.")
        }
        // At least one of the two rights flags must be set.
        if (!original && !licensed) throw IllegalArgumentException("Eigene Rechte oder Lizenz müssen bestätigt sein.")
    }

    /**
     * Genre and AI usage are sent untrimmed. ai_confirmed and rights_confirmed are sent as "1" in
     * every case.
     */
    private fun releaseFields(title: String, artist: String, production: String, label: String, genre: String, tool: String, usage: String, original: Boolean, licensed: Boolean) = listOf(
        "title" to title.trim(),
        "artist" to artist.trim(),
        "production" to production.trim(),
        "label" to label.trim(),
        "genre" to genre,
        "ai_tool" to tool.trim(),
        "ai_usage" to usage,
        "ai_confirmed" to "1",
        "rights_original" to if (original) "1" else "0",
        "rights_licensed" to if (licensed) "1" else "0",
        "rights_confirmed" to "1"
    )

    // Runs on the IO dispatcher; any failure except cancellation becomes a failed result
    private suspend fun attempt(block: suspend () -> UploadResult): UploadResult = withContext(Dispatchers.IO) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as a
        // failed upload.
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An exception without a message gets a generic failure text.
            UploadResult(false, error.message ?: "Upload fehlgeschlagen. Bestand vor erneutem Upload prüfen.")
        }
    }

    companion object {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes per file.
         */
        const val MAX_FILE_BYTES = 10L * 1024 * 1024
    }
}
