/*
 * The launcher: shows the app's website in the one WebsiteWebView that WebPlaybackHost keeps while
 * web playback runs, with the page bridges, the page scripts, downloads, file sharing, the charts
 * overlay and the admin tools that the page asks for.
 */
package com.telmetec.app

import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

class MainActivity : ComponentActivity() {
    private lateinit var web: WebsiteWebView
    private lateinit var shopDownloads: ActivityShopDownloads
    private lateinit var apkDownloads: ActivityApkDownloads
    private lateinit var generatedDownloads: ActivityGeneratedDownloads
    private val loadError = mutableStateOf<String?>(null)
    private val chooser = mutableStateOf<ValueCallback<Array<Uri>>?>(null)
    private var charts: GlobalChartsView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The downloads register their result launchers, which must happen before the start.
        shopDownloads = ActivityShopDownloads(this)
        apkDownloads = ActivityApkDownloads(this)
        generatedDownloads = ActivityGeneratedDownloads(this)
        web = WebPlaybackHost.obtain(this).apply {
            id = R.id.obg_website_view
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = websiteClient()
        }
        WebAppBridge.bind(web, this)
        WebFileShare.bind(web, this, generatedDownloads)
        // A view that web playback kept alive still shows its page; a new one gets the saved page
        // back or opens the site.
        if (web.url == null) {
            val history = savedInstanceState?.getBundle(SavedWebsiteState.HISTORY)
            val page = savedInstanceState?.getString(SavedWebsiteState.PAGE)
            when {
                history != null -> web.restoreState(history)
                page != null -> web.loadUrl(page)
                else -> web.loadUrl(AppConfig.BASE_URL)
            }
        }
        onBackPressedDispatcher.addCallback(this) { back() }
        setContent {
            val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                chooser.value?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
                chooser.value = null
            }
            DisposableEffect(picker) {
                web.webChromeClient = FileChooserClient(picker, chooser)
                // A pending chooser is answered with null first, so WebView sees it cancelled.
                onDispose {
                    chooser.value?.onReceiveValue(null)
                    chooser.value = null
                }
            }
            Box(Modifier.fillMaxSize()) {
                AndroidView({ web }, Modifier.fillMaxSize())
                loadError.value?.let {
                    Text(it, Modifier.fillMaxWidth().background(Color.Black).padding(12.dp), color = Color(0xFFFFB4AB))
                }
            }
        }
    }

    /**
     * The portal client decides what the main frame may load; charts links open the charts
     * overlay first, and every internal page gets the page scripts and the exit diagnostics.
     */
    private fun websiteClient(): WebViewClient {
        val portal = WebPortalViewClient(
            this, mutableStateOf(false), loadError, false, OBGWebFeature.WEBSITE,
            { target, source -> shopDownloads.handle(target, source) || apkDownloads.handle(target, source) },
            {},
        )
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val entry = request?.takeIf { it.isForMainFrame }?.let { GlobalChartsNavigation.entryUrl(it.url.toString()) }
                if (entry != null) {
                    // The charts lie over the site until their back button or a link to the site.
                    charts = GlobalChartsView(this@MainActivity, entry, ::closeCharts) { url ->
                        closeCharts()
                        web.loadUrl(url)
                    }.also { addContentView(it, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
                    return true
                }
                return portal.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // A page that reloads or leaves ends its unfinished file share, so the next one can start.
                WebFileShare.cancel()
                portal.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                portal.onPageFinished(view, url)
                if (url == null || !OBGWebPortalPolicy.isAllowedInternalUrl(url)) return
                // Each script guards itself, so a second run on the same page changes nothing.
                view?.evaluateJavascript(
                    listOf(WebAppIntegration.script, WebFormAssistance.script, WebPlayerLayout.script, WebFileShare.script).joinToString(";\n"),
                    null,
                )
                NativeExitDiagnostics.publish(this@MainActivity, web)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) =
                portal.onReceivedError(view, request, error)

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) =
                portal.onReceivedSslError(view, handler, error)

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                NativeExitDiagnostics.recordRenderer(this@MainActivity, detail?.didCrash() == true)
                WebPlaybackHost.rendererGone()
                recreate()
                return true
            }
        }
    }

    private fun closeCharts() {
        charts?.let { it.dispose(); (it.parent as? ViewGroup)?.removeView(it) }
        charts = null
    }

    // The charts go back first; then the page may take the back press, then its history.
    private fun back() {
        charts?.let { it.navigateBack(); return }
        web.evaluateJavascript(WebBackNavigation.script) { handled ->
            if (handled != "true") if (web.canGoBack()) web.goBack() else finish()
        }
    }

    /** The page's admin buttons: "help" and "auto". */
    fun openAdminTool(action: String) {
        val (title, text) = if (action == "help") {
            "Hilfe & App-Diagnose" to "Web-Wiedergabe: ${WebPlaybackService.diagnostic()}\n\n" +
                (NativeCrashTrace.latest(this) ?: "Kein Absturz gespeichert.")
        } else {
            "Android Auto" to CarBrowseDiagnostics.summary()
        }
        AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK", null).show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        SavedWebsiteState.save(outState, web.url) { web.saveState(it) != null }
    }

    override fun onDestroy() {
        WebAppBridge.unbind(this)
        WebFileShare.unbind(this)
        generatedDownloads.close()
        shopDownloads.close()
        charts?.dispose()
        WebPlaybackHost.detach(this)
        super.onDestroy()
    }
}
