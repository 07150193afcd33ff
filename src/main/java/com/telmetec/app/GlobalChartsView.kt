/*
 * Panel that shows the charts site in a WebView below a back button and routes navigation the
 * charts site does not own back to the caller. Main-frame charts pages stay in the WebView, the
 * stream home closes the panel, other internal pages go to openStreamLink, and safe external links
 * open through PublicLinks. If the renderer dies, the WebView is dropped and the panel closes. The
 * owner should call dispose when removing the panel so the WebView is stopped and destroyed.
 */
package com.telmetec.app

import android.app.Activity
import android.graphics.Color
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

class GlobalChartsView(
    activity: Activity,
    entry: String,
    private val closeCharts: () -> Unit,
    openStreamLink: (String) -> Unit,
) : LinearLayout(activity) {
    /**
     * Null once the WebView has been destroyed by dispose or a renderer crash, so later calls skip
     * it.
     */
    private var charts: WebView? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(13, 10, 8))
        isClickable = true
        isFocusableInTouchMode = true

        addView(
            Button(activity).apply {
                text = context.getString(R.string.global_charts_back)
                setOnClickListener { closeCharts() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )

        val browser = WebView(activity).apply {
            setBackgroundColor(Color.rgb(13, 10, 8))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            charts = this
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ):Boolean {
                    // Subframe loads are never intercepted.
                    if (!request.isForMainFrame) return false
                    val url = request.url.toString()
                    if (GlobalChartsNavigation.isChartsPage(url)) return false
                    if (GlobalChartsNavigation.isStreamHome(url)) {
                        // Callbacks are posted so they run after this WebView callback returns
                        // instead of tearing views down inside it.
                        this@GlobalChartsView.post(closeCharts)
                    } else if (OBGWebPortalPolicy.isAllowedInternalUrl(url)) {
                        this@GlobalChartsView.post { openStreamLink(url) }
                    } else if (OBGWebPortalPolicy.isSafeExternalUrl(url)) {
                        PublicLinks.openWebsite(activity, url)
                    }
                    // Every non-charts main-frame URL is kept out of this WebView, including ones
                    // no rule accepts.
                    return true
                }

                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    // Returning true tells the system the crash was handled, which requires
                    // removing and destroying the dead WebView first.
                    this@GlobalChartsView.removeView(view)
                    charts = null
                    view.destroy()
                    this@GlobalChartsView.post(closeCharts)
                    return true
                }
            }
        }
        addView(browser, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        browser.loadUrl(entry)
    }

    fun navigateBack() {
        // Falls back to closing the panel when there is no history or the WebView is already gone.
        charts?.takeIf(WebView::canGoBack)?.goBack() ?: closeCharts()
    }

    fun dispose() {
        val browser = charts ?: return
        charts = null
        removeView(browser)
        browser.apply { stopLoading(); destroy() }
    }
}
