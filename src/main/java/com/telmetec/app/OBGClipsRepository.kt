/*
 * Fetches the clips bootstrap on the IO dispatcher and returns the parsed clips as a Result.
 * Exceptions from the endpoint check, a non-200 status, an oversized body or unparsable JSON
 * become Result.failure. Coroutine cancellation is rethrown so the caller's scope can stop.
 */
package com.telmetec.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class OBGClipsRepository(
    private val endpoint: String = AppConfig.BASE_URL.trimEnd('/') + "/clips/api.php"
) {
    suspend fun load(cookie: String?): Result<List<OBGClip>> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // A null from OBGClipUrls.video aborts the load before any connection is opened.
            OBGClipUrls.video(endpoint) ?: throw IllegalArgumentException("Ungültige CLIPS-API-Adresse.")
            connection = (URL("$endpoint?action=bootstrap").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 12_000
                // Redirects are not followed, so a 3xx response ends in the non-200 failure
                // branch.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
                // Only the first name=value pair of the cookie is forwarded.
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie.substringBefore(';'))
            }
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val len = connection.contentLengthLong
                    // A length of -1 means unknown and is allowed, because the streamed size check
                    // below still applies.
                    if (len !in -1L..2_000_000L) throw IllegalStateException("CLIPS-Antwort zu groß.")
                    val body = connection.inputStream.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            // The size is checked after each chunk, so the buffer can pass
                            // 2,000,000 bytes by up to one 8192-byte read before the exception is
                            // thrown.
                            if (out.size() > 2_000_000) throw IllegalStateException("CLIPS-Antwort zu groß.")
                        }
                        out.toString(Charsets.UTF_8.name())
                    }
                    Result.success(OBGClipsContract.readBootstrap(JSONObject(body)))
                }
                else -> throw IllegalStateException("Clips-Server antwortet mit HTTP $code.")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        } finally {
            // This runs on success and failure alike, after the body has been read.
            connection?.disconnect()
        }
    }
}
