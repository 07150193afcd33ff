/*
 * Forwards messages that pages in a WebsiteWebView post through the OBGAndroidApp object to the
 * playback service or to the current activity. bind installs the listener once per WebView and
 * always updates the host. Weak references keep this singleton from holding either the view or the
 * activity alive.
 */
package com.telmetec.app

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.lang.ref.WeakReference

object WebAppBridge {
    private var activity = WeakReference<MainActivity>(null)
    private var installed = WeakReference<WebsiteWebView>(null)

    fun bind(web: WebsiteWebView, host: MainActivity) {
        activity = WeakReference(host)
        // Binding the same view again only swaps the host, so no second listener is added.
        if (installed.get() === web) return
        val supported = runCatching {
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        }.getOrDefault(false)
        // Without listener support nothing is installed and installed stays unchanged, so a later
        // bind checks again.
        if (!supported) return
        val app = host.applicationContext
        WebViewCompat.addWebMessageListener(
            web,
            "OBGAndroidApp",
            AppConfig.SITE_ORIGINS
        ) { _, message, origin, mainFrame, _ ->
            val body = message.data ?: ""
            val data = WebAppMessage.parse(body, origin.toString(), mainFrame) ?: return@addWebMessageListener
            when (data.optString("type")) {
                "media" -> WebPlaybackService.receive(app, data)
                "request" -> WebPlaybackService.request(app, data.optString("id"))
                "userPause" -> WebPlaybackService.userPaused()
                "admin" -> activity.get()?.openAdminTool(data.optString("action"))
            }
        }
        installed = WeakReference(web)
    }

    fun unbind(host: MainActivity) {
        if (activity.get() === host) activity.clear()
    }
}
