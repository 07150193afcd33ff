package com.telmetec.app

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's WebView has no androidx.webkit provider. This one has the page-message features
 * and keeps the listeners the app adds, so a test can post page messages to them.
 */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        val listeners = mutableMapOf<String, WebViewCompat.WebMessageListener>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners[name] = listener
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, origins: Set<String>): ScriptHandler? = null
    }
}

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String) = true
    }
}
