/*
 * Bridges shop download buttons in the web page to native file saves. The injected script turns
 * trusted button clicks into obg-shop-download URLs. The handler from rememberShopDownloadHandler
 * catches those URLs, checks them, records a pending download and opens a document picker. After a
 * location is picked, save streams the file there while it rechecks the account and session, and
 * it deletes the document if the save fails. Only one download can be pending or saving at a time.
 */
package com.telmetec.app

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Injected into the web page: turns trusted clicks on shop download buttons into obg-shop-download:// navigations.
val shopDownloadScript =
    """(function(){
  if(window.__obgNativeShopDownloadV59)return;
  window.__obgNativeShopDownloadV59=true;
  document.addEventListener('click',function(event){
    var button=event.target instanceof Element ? event.target.closest('[data-obgs-direct-download]') : null;
    if(!event.isTrusted || !button || button.disabled)return;
    var order=String(button.dataset.obgsDirectDownload||'');
    if(!/^[A-Za-z0-9_-]{1,120}$/.test(order))return;
    event.preventDefault();event.stopImmediatePropagation();
    var format=button.dataset.obgsDownloadType==='single'?'mp3':'zip';
    location.href='obg-shop-download://order/'+order+'?format='+format;
  },true);
})();"""

// Returns the single PHPSESSID cookie entry, or null if none or more than one is present.
private fun shopSession(): String? {
    // getCookie can return null, and orEmpty turns that into no matches rather than a crash.
    val cookieValue = CookieManager.getInstance().getCookie(AppConfig.BASE_URL)
    val sessions = cookieValue.orEmpty().split(';')
        .map(String::trim)
        .filter { it.startsWith("PHPSESSID=") }
    // The whole entry is kept, so "a=1; PHPSESSID=x" yields "PHPSESSID=x". Two PHPSESSID entries
    // give null, the same as none.
    return sessions.singleOrNull()
}

@Composable
fun rememberShopDownloadHandler(): (String, String?) -> Boolean {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The guard lives as long as this context and is closed by the DisposableEffect when the
    // composable leaves.
    val accountGuard = remember(context) { AccountGuard(context) {} }
    DisposableEffect(accountGuard) { onDispose(accountGuard::close) }
    val pendingState = remember { mutableStateOf<PendingShopDownload?>(null) }
    val savingState = remember { mutableStateOf(false) }

    // The pending slot is cleared first, so a cancelled picker (null uri) also frees the handler
    // for the next click.
    fun save(uri: Uri?) {
        val pending = pendingState.value
        pendingState.value = null
        if (uri == null || pending == null) return
        // This blocks new requests from the returned handler until the finally block resets it.
        savingState.value = true
        scope.launch {
            try {
                val client = ShopDownloadClient()
                client.save(
                    pending.request,
                    pending.cookie,
                    {
                        requireNotNull(context.contentResolver.openOutputStream(uri, "w"))
                    },
                    {
                        // This check is true only while the ticket captured at click time is still
                        // current and the session entry is unchanged.
                        accountGuard.isCurrent(pending.ticket) && shopSession() == pending.cookie
                    },
                )
                Toast.makeText(context, "Download gespeichert.", Toast.LENGTH_LONG).show()
            } catch (error: Exception) {
                // Remove the partially written document before reporting the failure.
                withContext(NonCancellable + Dispatchers.IO) {
                    // NonCancellable lets the cleanup run even when the coroutine was cancelled,
                    // and runCatching ignores a failed delete.
                    runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
                }
                // Cancellation is rethrown after cleanup so the scope sees it, and no error toast
                // is shown.
                if (error is CancellationException) throw error
                Toast.makeText(context, error.message ?: "Download fehlgeschlagen.", Toast.LENGTH_LONG).show()
            } finally {
                savingState.value = false
            }
        }
    }

    val mp3Picker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/mpeg"),
    ) { save(it) }
    val zipPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { save(it) }

    // Any obg-shop-download URL returns true, even when it is rejected, so it counts as handled.
    // Other URLs return false.
    return { url, sourceUrl ->
        if (!url.startsWith("obg-shop-download:")) {
            false
        } else {
            val request = ShopDownloadRequest.parse(url)
            val cookie = shopSession()
            // A click is dropped silently if the source page is not allowed, the URL does not
            // parse, there is no session, or a download is already pending or saving.
            if (
                sourceUrl != null &&
                OBGWebPortalPolicy.isAllowedInternalUrl(sourceUrl) &&
                request != null &&
                !cookie.isNullOrBlank() &&
                pendingState.value == null &&
                !savingState.value
            ) {
                pendingState.value = PendingShopDownload(
                    request,
                    cookie,
                    accountGuard.capture(),
                )
                // For example, order "A1" with extension "mp3" becomes "MUSIC-PORTAL-A1.mp3". Any
                // other extension goes to the zip picker.
                val name = "MUSIC-PORTAL-${request.order}.${request.extension}"
                if (request.extension == "mp3") mp3Picker.launch(name) else zipPicker.launch(name)
            }
            true
        }
    }
}
