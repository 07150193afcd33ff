/*
 * Streams an APK over HTTP into a caller-supplied output stream on the IO dispatcher and returns
 * the number of bytes written. save first re-parses the request's URL and requires the result to
 * equal the request. It then checks the status, MIME type, declared length and ZIP signature
 * before calling the output factory, so the factory is invoked only after those checks pass. The
 * connection factory can be swapped out; the default opens a URL connection.
 */
package com.telmetec.app

import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class ApkDownloadClient(private val connection: (String) -> HttpURLConnection = { url -> URL(url).openConnection() as HttpURLConnection }) {
    suspend fun save(request: ApkDownloadRequest, output: () -> OutputStream): Long = withContext(Dispatchers.IO) {
        require(ApkDownloadRequest.parse(request.url) == request) { "Ungültiger APK-Download." }
        val http = connection(request.url)
        try {
            // Redirects are not followed, so a 3xx response fails the HTTP 200 check below.
            http.instanceFollowRedirects = false
            http.connectTimeout = 15_000
            http.readTimeout = 30_000
            http.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream")
            check(http.responseCode == HttpURLConnection.HTTP_OK) { "APK-Download nicht verfügbar (HTTP ${http.responseCode})." }
            val mime = http.contentType.orEmpty().substringBefore(';').trim().lowercase()
            check(mime in setOf("application/vnd.android.package-archive", "application/octet-stream", "application/zip")) { "Der Server hat keine APK-Datei geliefert." }
            // Upper bound of 80 MiB for the downloaded file.
            val limit = 80L * 1_024L * 1_024L
            val expected = http.contentLengthLong
            // A value of -1 means no length was sent; otherwise the length must lie between 4 and
            // the limit, which leaves room for at least the signature.
            check(expected == -1L || expected in 4..limit) { "Unerwartete APK-Dateigröße." }
            http.inputStream.use { input ->
                // An APK is a ZIP archive, so it must start with the local file header signature "PK\u0003\u0004".
                val sig = ByteArray(4)
                var read = 0
                // A read may return fewer bytes than asked for, so this loops until all four
                // arrive and fails if the stream ends first.
                while (read < sig.size) { coroutineContext.ensureActive(); val n = input.read(sig, read, sig.size - read); check(n > 0) { "APK-Datei unvollständig." }; read += n }
                check(sig.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04))) { "Ungültige APK-Datei." }
                output().use { out ->
                    out.write(sig)
                    // Counting starts at 4 because the signature has already been read and
                    // written.
                    var total = 4L
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        check(total <= limit) { "APK-Datei zu groß." }
                        out.write(buffer, 0, n)
                    }
                    // When a length was declared, the body must match it exactly; for example,
                    // 1000 declared but 900 received fails.
                    check(expected < 0 || total == expected) { "APK-Download unvollständig." }
                    out.flush()
                    total
                }
            }
        } finally {
            http.disconnect()
        }
    }
}
