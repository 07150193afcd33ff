/*
 * Builds a multipart/form-data body from text fields and content-URI files into a temporary file,
 * then streams that file to an HTTP endpoint with a session cookie and returns the parsed JSON
 * reply. post writes the whole body to disk first so its exact length is known before connecting,
 * and it checks cancellation and the isCurrent callback between chunks in both phases. The
 * temporary file is deleted and the connection closed in finally. The companion helpers clean or
 * look up file names, and readBytesBounded caps how much of the reply is read.
 */
package com.telmetec.app

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * resolver opens each file URI for reading, and cache is the directory that holds the temporary
 * body file.
 */
class MultipartUpload(
    private val resolver: ContentResolver,
    private val cache: File
) {
    suspend fun post(
        endpoint: String,
        cookie: String,
        fields: List<Pair<String, String>>,
        files: List<UploadFile>,
        isCurrent: () -> Boolean = { true }
    ): JSONObject = withContext(Dispatchers.IO) {
        // Captures the IO context so the nested checkpoint can call ensureActive on it.
        val ctx = coroutineContext
        // Aborts when the coroutine was cancelled or the session is no longer current.
        fun checkpoint() {
            ctx.ensureActive()
            check(isCurrent()) { "Sitzung geändert. Upload abgebrochen." }
        }
        checkpoint()
        require(cookie.isNotBlank()) { "Keine aktive Sitzung." }
        val boundary = "----FORMSTREAM-" + UUID.randomUUID()
        cache.mkdirs()
        // Spooling to disk gives setFixedLengthStreamingMode an exact byte count.
        val body = File.createTempFile("app-upload-", ".tmp", cache)
        var connection: HttpURLConnection? = null
        try {
            body.outputStream().buffered().use { stream ->
                fields.forEach { (name, value) ->
                    checkpoint()
                    // Field names are limited to letters, digits, underscore and brackets so they
                    // cannot end the quoted header, while the value is written as given.
                    require(name.matches(Regex("[a-zA-Z0-9_\\[\\]]+")))
                    stream.writeText("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                }
                val buffer = ByteArray(16 * 1024)
                files.forEach { file ->
                    checkpoint()
                    val name = safeFilename(file.filename)
                    require(file.field.matches(Regex("[a-zA-Z0-9_\\[\\]]+")))
                    require(file.mime.matches(Regex("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")))
                    stream.writeText("--$boundary\r\nContent-Disposition: form-data; name=\"${file.field}\"; filename=\"$name\"\r\nContent-Type: ${file.mime}\r\n\r\n")
                    // remaining counts down from maxBytes per read. With a 10 MB limit and a 12 MB
                    // file it goes negative on the chunk that crosses the limit, and the require
                    // throws before that chunk is written.
                    var remaining = file.maxBytes
                    resolver.openInputStream(file.uri)?.use { input ->
                        while (true) {
                            checkpoint()
                            val read = input.read(buffer); if (read < 0) break; remaining -= read
                            require(remaining >= 0) { "Datei zu groß: $name (max. ${file.maxBytes / 1024 / 1024} MB)." }; stream.write(buffer, 0, read)
                        }
                    } ?: error("Datei konnte nicht geöffnet werden: $name")
                    // If remaining is still equal to maxBytes, no byte was read, so the file is
                    // rejected as empty.
                    require(remaining < file.maxBytes) { "Datei ist leer: $name" }; stream.writeText("\r\n")
                }
                stream.writeText("--$boundary--\r\n")
            }
            checkpoint()
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 30_000; readTimeout = 180_000; doOutput = true
                useCaches = false; instanceFollowRedirects = false
                // This must equal the number of bytes copied below, which is the spooled file's
                // size.
                setFixedLengthStreamingMode(body.length())
                setRequestProperty("Accept", "application/json"); setRequestProperty("Cookie", cookie)
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            connection.outputStream.use { output -> body.inputStream().use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) { checkpoint(); val read = input.read(buffer); if (read < 0) break; output.write(buffer, 0, read) }
            } }
            // Reading the status waits for the server's reply, and checkpoint runs afterwards, so
            // a stale session still fails here even when the upload itself went through.
            val code = connection.responseCode; checkpoint()
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytesBounded(64 * 1024) } ?: ByteArray(0)
            val json = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
            // Success needs a 2xx code and a JSON "ok" that equals Boolean true, so a string
            // "true" or the number 1 counts as failure.
            val ok = code in 200..299 && json?.opt("ok") == true
            if (!ok) {
                // The message comes from "error", then "message", then a fixed text when both are
                // blank or the reply is not JSON.
                throw IllegalStateException(
                    json?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Upload nicht bestätigt (HTTP $code). Bitte Bestand prüfen, bevor erneut hochgeladen wird."
                )
            }
            checkpoint()
            // Here ok held, so json is non-null, and this call only narrows its type.
            requireNotNull(json)
        } finally {
            // Runs after success and after any throw, so no temporary body file is left behind.
            connection?.disconnect()
            body.delete()
        }
    }

    private fun OutputStream.writeText(value: String) = write(value.toByteArray(Charsets.UTF_8))

    companion object {
        // The example "C:\docs\a"b.pdf" keeps only the part after the last backslash, turns the
        // quote into an underscore to give a_b.pdf, and is cut to 180 characters; a blank result
        // becomes "datei".
        fun safeFilename(name: String): String {
            val cleaned = name.substringAfterLast('/').substringAfterLast('\\')
                .map { if (it == '"' || it.code < 32 || it.code == 127) '_' else it }.joinToString("").take(180)
            return cleaned.ifBlank { "datei" }
        }

        // Falls back to uri.lastPathSegment when the query throws, returns no cursor, has no such
        // column, has no rows or holds null.
        fun displayName(resolver: ContentResolver, uri: Uri): String? =
            runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                    }
            }.getOrNull() ?: uri.lastPathSegment
    }
}

private fun InputStream.readBytesBounded(maximum: Int): ByteArray {
    val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer); if (read < 0) break
        // Throws once the total would pass maximum, while exactly maximum bytes are allowed.
        require(output.size() + read <= maximum) { "Upload-Antwort ist zu groß. Bestand vor erneutem Upload prüfen." }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
