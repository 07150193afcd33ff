/*
 * Receives generated media files from a trusted page in chunks and writes them to a cache file,
 * then shares or saves them. Each message carries an operation, an id and a token: "start" opens a
 * single transfer slot, numbered "chunk" messages append decoded bytes, "finish" hands the file to
 * a share chooser or to the bound downloads saver, and "cancel" drops it. All transfer state is
 * touched only on one background thread. Replies go back to the page on the WebView's main thread
 * with the request's token echoed.
 */
package com.telmetec.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

object WebFileShare {
    /**
     * Per-file limit of 52,428,800 bytes, enforced by safeName.
     */
    const val MAX_BYTES = 50L * 1024 * 1024
    private val extensions = mapOf("video/mp4" to "mp4", "video/webm" to "webm", "image/jpeg" to "jpg", "image/png" to "png", "audio/wav" to "wav", "audio/mpeg" to "mp3", "audio/mp4" to "m4a")
    /**
     * written and sequence both advance once per accepted chunk, so the next chunk must carry the
     * current sequence number.
     */
    private data class Transfer(val id: String, val file: File, val mime: String, val size: Long, val stream: FileOutputStream, val name: String, val mode: String, var written: Long = 0, var sequence: Int = 0)
    /**
     * Only one transfer can be open at a time, and a second start is rejected.
     */
    private var transfer: Transfer? = null
    /**
     * A single thread keeps chunk writes in arrival order and keeps transfer from being changed
     * concurrently.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Weak references let the activity and saver be collected while this singleton stays alive.
     */
    private var activity = WeakReference<Activity?>(null)
    private var saver = WeakReference<ActivityGeneratedDownloads?>(null)
    private var installed = WeakReference<WebsiteWebView?>(null)
    var script: String = ""; private set

    fun bind(web: WebsiteWebView, host: Activity, downloads: ActivityGeneratedDownloads) {
        saver = WeakReference(downloads)
        activity = WeakReference(host)
        // Binding the same WebView again only refreshes the activity and saver references, so the
        // listener is never registered twice on it.
        if (installed.get() === web) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        script = host.assets.open("generated-file-share-v67.js").bufferedReader().use { it.readText() }
        val context = host.applicationContext
        WebViewCompat.addWebMessageListener(web, "OBGAndroidShare", AppConfig.SITE_ORIGINS) { _, message, sourceOrigin, isMainFrame, reply ->
            if (!trusted(sourceOrigin.toString(), isMainFrame)) return@addWebMessageListener
            val raw = message.data.orEmpty()
            // Leaves room for one full chunk, which is 87,384 Base64 characters, plus the JSON
            // fields around it.
            if (raw.length > 92_000) return@addWebMessageListener
            // Messages are handled one at a time off the main thread.
            io.execute {
                var request = JSONObject()
                val json = try {
                    // Any failure here, such as a bad id, falls through to the catch block, which
                    // sends an error reply.
                    request = JSONObject(raw); val id = request.getString("id"); require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
                    when (request.getString("op")) {
                        "start" -> {
                            require(transfer == null) { "Eine Dateifreigabe läuft bereits." }
                            val mime = request.getString("mime"); val size = request.getLong("size"); val name = safeName(request.getString("name"), mime, size)
                            val directory = File(context.cacheDir, "generated-share"); directory.mkdirs(); require(directory.isDirectory)
                            // Drop leftovers older than one day.
                            directory.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 24*60*60*1000 }?.forEach { it.delete() }
                            // The quota is checked after pruning. For example, 120 MiB already
                            // cached plus a 40 MiB file exceeds 150 MiB and is rejected.
                            require((directory.listFiles()?.sumOf { it.length() } ?: 0L) + size <= 150L * 1024 * 1024) { "Freigabe-Speicher voll. Bitte später erneut versuchen." }
                            // The random UUID prefix keeps two shares with the same sanitised name
                            // from overwriting each other.
                            val file = File(directory, "${UUID.randomUUID()}-$name"); val mode = request.optString("mode", "share"); require(mode in setOf("share", "save"))
                            transfer = Transfer(id, file, mime, size, file.outputStream(), name, mode); JSONObject().put("ok", true)
                        }
                        "chunk" -> {
                            // A duplicate or out-of-order sequence fails the require, and the
                            // catch block then discards the whole transfer.
                            val current = transfer ?: throw IllegalStateException("Dateifreigabe abgelaufen."); require(current.id == id && request.getInt("sequence") == current.sequence)
                            // 87,384 characters is the Base64 length of exactly 64 KiB (21,846
                            // groups of 4 characters).
                            val encoded = request.getString("data"); require(encoded.length <= 87_384)
                            val bytes = Base64.decode(encoded, Base64.NO_WRAP); require(bytes.isNotEmpty() && bytes.size <= 64 * 1024 && current.written + bytes.size <= current.size)
                            // Only the first chunk is sniffed, so it must hold at least the 12
                            // bytes validHeader needs.
                            if (current.written == 0L) require(validHeader(bytes, current.mime)) { "Dateiformat nicht erkannt." }
                            current.stream.write(bytes); current.written += bytes.size; current.sequence += 1; JSONObject().put("ok", true)
                        }
                        "finish" -> {
                            val current = transfer ?: throw IllegalStateException("Dateifreigabe abgelaufen.")
                            // The slot is freed before the hand-off, so a new start can begin
                            // while the file is still being shared or saved.
                            require(current.id == id && current.written == current.size); current.stream.close(); transfer = null
                            // Save mode replies through the saver's callback, so it returns early
                            // to skip the generic reply below.
                            if (current.mode == "save") { val token = request.optString("token"); web.post { val saverNow = saver.get(); if (saverNow == null) { current.file.delete(); runCatching { reply.postMessage(JSONObject().put("ok", false).put("error", "App ist nicht geöffnet.").put("token", token).toString()) } } else saverNow.save(current.file, current.mime, current.name) { result -> result.put("token", token); runCatching { reply.postMessage(result.toString()) } } }; return@execute }
                            val shared = shareIntent(context, current.file, current.mime)
                            // If the chooser cannot be started, the file is deleted because
                            // nothing else will read it.
                            web.post { val result = try { val hostNow = activity.get() ?: throw IllegalStateException("App ist nicht geöffnet."); check(!hostNow.isFinishing && !hostNow.isDestroyed); hostNow.startActivity(Intent.createChooser(shared, "Video oder Datei teilen")); JSONObject().put("ok", true) } catch (e: Exception) { current.file.delete(); JSONObject().put("ok", false).put("error", "Android-Dateifreigabe konnte nicht geöffnet werden.") }; result.put("token", request.optString("token")); runCatching { reply.postMessage(result.toString()) } }
                            return@execute
                        }
                        "cancel" -> { if (transfer?.id == id) clear(); JSONObject().put("ok", true) }
                        else -> throw IllegalStateException("Unbekannte Aktion.")
                    }
                } catch (e: Exception) { if (transfer?.id == request.optString("id")) clear(); JSONObject().put("ok", false).put("error", "Datei konnte nicht sicher übergeben werden. Bitte erneut teilen.") }
                json.put("token", request.optString("token"))
                // runCatching ignores a failed reply, for example when the page has already
                // navigated away.
                web.post { runCatching { reply.postMessage(json.toString()) } }
            }
        }
        // The script is injected before page scripts run, but only on the configured origins.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) WebViewCompat.addDocumentStartJavaScript(web, script, AppConfig.SITE_ORIGINS)
        installed = WeakReference(web)
    }

    /**
     * ClipData carries the URI as well, so FLAG_GRANT_READ_URI_PERMISSION applies to the receiving
     * app.
     */
    internal fun shareIntent(context: Context, file: File, mime: String): Intent {
        require(mime in extensions); val uri = FileProvider.getUriForFile(context, "${context.packageName}.generatedshare", file)
        return Intent(Intent.ACTION_SEND).apply { type = mime; putExtra(Intent.EXTRA_STREAM, uri); clipData = ClipData.newUri(context.contentResolver, "MEDIA APP", uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    }

    internal fun trusted(origin: String, mainFrame: Boolean) = mainFrame && origin in AppConfig.SITE_ORIGINS
    internal fun safeName(name: String, mime: String, size: Long): String {
        require(size in 1..MAX_BYTES)
        val extension = extensions[mime] ?: throw IllegalStateException("Nicht unterstütztes Dateiformat.")
        // The extension always comes from the MIME type. For example, "clip.final.MOV" with
        // video/mp4 becomes "clip_final.mp4".
        val base = name.substringBeforeLast('.', name).replace(Regex("[^A-Za-z0-9_-]"), "_").take(80).ifBlank { "MEDIA-APP" }
        return "$base.$extension"
    }
    // Checks the leading magic bytes against the declared type.
    internal fun validHeader(bytes: ByteArray, mime: String) = bytes.size >= 12 && when (mime) {
        "video/mp4", "audio/mp4" -> String(bytes, 4, 4, Charsets.US_ASCII) == "ftyp"
        "video/webm" -> String(bytes, 0, 4, Charsets.ISO_8859_1) == "\u001A\u0045\u00DF\u00A3"
        "image/jpeg" -> bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
        "image/png" -> String(bytes, 0, 8, Charsets.ISO_8859_1) == "\u0089PNG\r\n\u001A\n"
        "audio/wav" -> String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE"
        "audio/mpeg" -> String(bytes, 0, 3, Charsets.US_ASCII) == "ID3" || (bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0)
        else -> false
    }
    /**
     * Closing errors are ignored so that the partial file is still deleted.
     */
    private fun clear() { transfer?.let { runCatching { it.stream.close() }; it.file.delete() }; transfer = null }
    /**
     * Runs on the io thread so it cannot interleave with a chunk write.
     */
    fun cancel() { io.execute(::clear) }
    /**
     * Only the activity that bound last can unbind, so a stale activity being destroyed does not
     * cancel a newer one's transfer.
     */
    fun unbind(host: Activity) { if (activity.get() === host) { activity.clear(); saver.clear(); cancel() } }
}
