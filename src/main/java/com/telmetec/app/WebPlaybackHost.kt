/*
 * Keeps one web view alive across Activity instances by wrapping it in a MutableContextWrapper
 * whose base context is swapped. obtain reparents the existing view or creates one, and detach
 * pins it to the application context and destroys it unless playback is active. Scripts run only
 * on allowed internal URLs.
 */
package com.telmetec.app

import android.content.Context
import android.content.MutableContextWrapper
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Owns one WebsiteWebView across Activity lifecycles.
 */
object WebPlaybackHost {
    var view: WebsiteWebView? = null
        private set
    var attached: Boolean = false
        private set
    /**
     * When true, detach keeps the view alive instead of destroying it.
     */
    var playbackServiceActive: Boolean = false

    fun obtain(context: Context): WebsiteWebView {
        view?.let { v ->
            (v.parent as? ViewGroup)?.removeView(v)
            (v.context as MutableContextWrapper).baseContext = context
            attached = true
            return v
        }
        val v = WebsiteWebView(MutableContextWrapper(context))
        view = v
        attached = true
        return v
    }

    fun evaluate(script: String, callback: ((String) -> Unit)? = null) {
        val v = view ?: return
        if (OBGWebPortalPolicy.isAllowedInternalUrl(v.url ?: "")) {
            v.evaluateJavascript(script, callback?.let { cb -> ValueCallback<String> { result -> cb(result) } })
        }
    }

    fun detach(context: Context) {
        val v = view ?: return
        (v.parent as? ViewGroup)?.removeView(v)
        attached = false
        (v.context as MutableContextWrapper).baseContext = context.applicationContext
        v.webChromeClient = WebChromeClient()
        v.webViewClient = object : WebViewClient() {
            // Returning true cancels main-frame navigations to URLs that the policy rejects.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
                request?.isForMainFrame == true && !OBGWebPortalPolicy.isAllowedInternalUrl(request.url.toString())
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) { handler?.cancel() }
        }
        // With no playback service running, nothing needs the detached view.
        if (!playbackServiceActive) destroy()
    }

    fun rendererGone() {
        WebPlaybackService.hostGone()
        view?.destroy()
        view = null
    }

    fun destroyIfDetached() {
        if (!attached) destroy()
    }

    private fun destroy() {
        view?.let {
            it.stopLoading()
            it.destroy()
        }
        view = null
    }
}
