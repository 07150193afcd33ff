package com.telmetec.app

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Uploads the artist's avatar or header image (type "avatar" or "header") as one multipart image
 * part; the result carries the image URL the server answers with.
 */
class ArtistMediaClient(
    private val resolver: ContentResolver,
    cacheDir: File,
    private val url: String = AppConfig.ARTIST_MEDIA_UPLOAD_URL
) {
    private val multipart = MultipartUpload(resolver, cacheDir)

    suspend fun upload(type: String, uri: Uri, cookie: String, isCurrent: () -> Boolean = { true }): Result<String> = try {
        val name = MultipartUpload.displayName(resolver, uri) ?: "$type.jpg"
        val mime = resolver.getType(uri) ?: when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg"
        }
        val file = UploadFile("image", uri, name, mime, ArtistUploadClient.MAX_FILE_BYTES)
        val json = multipart.post(url, cookie, listOf("type" to type), listOf(file), isCurrent)
        Result.success(json.optString("url"))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
}
