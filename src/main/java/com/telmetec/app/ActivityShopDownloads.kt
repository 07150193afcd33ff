/*
 * Handles "obg-shop-download:" links by saving the file into a document the user picks. handle
 * parses the request, reads the PHPSESSID cookie, stores a Pending with a guard ticket and opens
 * the MP3 or ZIP picker. The picker callback save takes and clears Pending, then streams the
 * download to the chosen URI on the lifecycle scope. While pending or saving is set, handle
 * rejects new requests.
 */
package com.telmetec.app

import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivityShopDownloads(private val activity: ComponentActivity) {
    private val guard = AccountGuard(activity) {}
    private var pending: Pending? = null
    private var saving = false

    private val mp3Picker: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("audio/mpeg"),
    ) { save(it) }
    private val zipPicker: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { save(it) }

    fun handle(destination: String, source: String?): Boolean {
    if (!destination.startsWith("obg-shop-download:")) return false
    val request = ShopDownloadRequest.parse(destination)
    val cookie = session()
    // Each rejected case still returns true, so the link counts as handled and the request is just
    // dropped.
    if (source == null || !OBGWebPortalPolicy.isAllowedInternalUrl(source) || request == null || cookie.isNullOrBlank() || pending != null || saving) {
        return true
    }
    pending = Pending(request, cookie, guard.capture())
    val name = "MUSIC-SHOP-${request.order}.${request.extension}"
    (if (request.extension == "mp3") mp3Picker else zipPicker).launch(name)
    return true
}

private fun save(uri: Uri?) {
    val pending = pending
    // The field is cleared before the null check, so a cancelled picker (null uri) frees handle
    // again.
    this.pending = null
    if (uri == null || pending == null) return
    saving = true
    activity.lifecycleScope.launch {
        try {
            ShopDownloadClient().save(
                pending.request,
                pending.cookie,
                { requireNotNull(activity.contentResolver.openOutputStream(uri, "w")) },
                { guard.isCurrent(pending.ticket) && session() == pending.cookie },
            )
            Toast.makeText(activity, "Download gespeichert.", Toast.LENGTH_LONG).show()
        } catch (failure: Exception) {
            // Remove the partially written document; a failed delete is ignored.
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching { DocumentsContract.deleteDocument(activity.contentResolver, uri) }
            }
            if (failure is CancellationException) throw failure
            Toast.makeText(activity, failure.message ?: "Download fehlgeschlagen.", Toast.LENGTH_LONG).show()
        } finally {
            saving = false
        }
    }
}

/**
 * This returns the whole pair, such as "PHPSESSID=abc", and gives null when no such entry or more
 * than one exists.
 */
private fun session(): String? = CookieManager.getInstance()
    .getCookie(AppConfig.BASE_URL)
    ?.split(';')
    ?.map { it.trim() }
    ?.singleOrNull { it.startsWith("PHPSESSID=") }

fun close() = guard.close()

    private data class Pending(
    val request: ShopDownloadRequest,
    val cookie: String,
    val ticket: AccountGuard.Ticket,
    )
}
