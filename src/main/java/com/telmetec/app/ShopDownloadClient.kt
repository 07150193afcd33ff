/*
 * Downloads a purchased shop file for one order into a stream supplied by the caller and returns
 * the number of bytes written. The request carries the session cookie. The response must be 200,
 * with the requested MIME type and an attachment disposition, before output is opened. The body is
 * then copied in 64 KiB chunks. Cancellation and the accountCurrent callback are checked around
 * every read. Failed checks throw to the caller, and the connection is disconnected in finally.
 */
package com.telmetec.app

import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ShopDownloadClient(
    private val endpoint: String = AppConfig.BASE_URL.trimEnd('/') + "/shop-v1/download.php",
) {
    suspend fun save(
        request: ShopDownloadRequest,
        cookie: String,
        output: () -> OutputStream,
        accountCurrent: () -> Boolean,
    ): Long = withContext(Dispatchers.IO) {
        // The cookie must be a single PHPSESSID pair; a ';' or a line break would add further
        // cookies or header lines.
        require(cookie.startsWith("PHPSESSID=") && cookie.none { it == ';' || it == '\r' || it == '\n' })
        check(accountCurrent()) { "Konto wurde gewechselt." }
        val url = URL(endpoint + "?order=" + URLEncoder.encode(request.order, "UTF-8"))
        val connection = (url.openConnection() as HttpURLConnection)
        try {
            // With redirects off, a 3xx response fails the 200 check instead of being followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Accept", request.mime)
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Download nicht verfügbar. Anmeldung und Zahlungsstatus prüfen."
            }
            // Parameters and case are dropped, so "Application/PDF; charset=x" is compared as
            // "application/pdf".
            val mime = connection.contentType.orEmpty().substringBefore(';').trim().lowercase()
            val disposition = connection.getHeaderField("Content-Disposition").orEmpty()
            check(mime == request.mime && disposition.contains("attachment", true)) {
                "Der Server hat keine gültige Kaufdatei geliefert."
            }
            // contentLengthLong is -1 when the server sends no length, which passes this cap and
            // leaves only the per-chunk cap.
            val expected = connection.contentLengthLong
            require(expected <= 2_147_483_648L) { "Download ist zu groß." }
            var copied = 0L
            connection.inputStream.use { input ->
                output().use { stream ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // The checks run both before and after the blocking read, so an account
                        // switch or cancellation during a read stops the copy before those bytes
                        // are written.
                        coroutineContext.ensureActive()
                        check(accountCurrent()) { "Konto wurde gewechselt." }
                        val read = input.read(buffer)
                        if (read < 0) break
                        coroutineContext.ensureActive()
                        check(accountCurrent()) { "Konto wurde gewechselt." }
                        copied += read
                        // The cap is checked before writing, so output never receives bytes past
                        // it.
                        check(copied <= 2_147_483_648L) { "Download ist zu groß." }
                        stream.write(buffer, 0, read)
                    }
                    stream.flush()
                }
            }
            check(accountCurrent()) { "Konto wurde gewechselt." }
            // An empty body, or a byte count that differs from a declared length, fails here after
            // the stream was already written and closed.
            check(copied > 0 && (expected < 0 || expected == copied)) { "Download unvollständig." }
            copied
        } finally {
            connection.disconnect()
        }
    }
}
