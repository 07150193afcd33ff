/*
 * Keeps a WebView on the site's own pages and reports loading state into Compose state. Main-frame
 * navigations are checked in this order: playback signal, shop download handler, internal URL
 * loaded in place, then a safe external URL opened in the browser. Any other URL is dropped.
 * Finished internal pages get scripts injected, and the first one also receives the feature's
 * route. Load and certificate failures stop loading and set a German message for the user.
 */
package com.telmetec.app

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class WebPortalViewClient(
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private var initialRoutePending: Boolean,
    private val feature: OBGWebFeature,
    private val handleShopDownload: (String, String?) -> Boolean,
    private val onWebPlaybackStart: () -> Unit
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // Subframe requests and null requests load normally, without any policy check.
        if (request?.isForMainFrame != true) return false
        val target = request.url.toString()

        // view.url is the page currently shown, so the signal counts only when it comes from an
        // internal page.
        if (OBGWebPortalPolicy.isWebPlaybackSignal(target, view?.url)) {
            onWebPlaybackStart()
            return true
        }

        // The callback returns true when it has consumed the navigation as a download.
        if (handleShopDownload(target, view?.url)) {
            return true
        }

        if (OBGWebPortalPolicy.isAllowedInternalUrl(target)) return false

        // Anything not embeddable is handed to the browser if safe, otherwise dropped
        if (OBGWebPortalPolicy.isSafeExternalUrl(target)) {
            PublicLinks.openWebsite(context, target)
        }
        return true
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        // A non-internal page is stopped here even if it reached loading without going through
        // shouldOverrideUrlLoading.
        if (url != null && !OBGWebPortalPolicy.isAllowedInternalUrl(url)) {
            view?.stopLoading()
            loading.value = false
            loadError.value =
                "Externe Seite wurde aus Sicherheitsgründen nicht eingebettet."
        } else {
            loading.value = true
            loadError.value = null
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        loading.value = false

        if (url != null && OBGWebPortalPolicy.isAllowedInternalUrl(url)) {
            view?.evaluateJavascript(shopDownloadScript, null)
            view?.evaluateJavascript(OBGWebPlayerBridge.installScript, null)
        }

        // The flag is cleared on the first internal page, even when pageRoute is null, so the
        // route script runs at most once per client.
        if (initialRoutePending && url != null && OBGWebPortalPolicy.isAllowedInternalUrl(url)) {
            initialRoutePending = false
            feature.pageRoute?.let { route ->
                view?.evaluateJavascript(OBGWebEntryScript.forRoute(route), null)
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Failures of subresources leave the page state unchanged.
        if (request?.isForMainFrame == true) {
            loading.value = false
            loadError.value =
                "Webbereich derzeit nicht erreichbar. Bitte Internetverbindung prüfen."
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // The connection is always cancelled, so a page with a bad certificate is never shown.
        handler?.cancel()
        loading.value = false
        loadError.value =
            "Ungültiges HTTPS-Zertifikat. Verbindung abgebrochen."
    }
}
