/*
 * Connects a WebView's file-input requests to an activity-result launcher. The waiting WebView
 * callback is kept in a MutableState supplied by the caller, so it can be answered once the
 * launched activity returns. Each new request first cancels any callback that is still waiting.
 */
package com.telmetec.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class FileChooserClient(
    private val fileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val chooserCallbackState: MutableState<ValueCallback<Array<Uri>>?>
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Returning false without touching the stored state leaves the request unclaimed.
        if (filePathCallback == null || fileChooserParams == null) return false
        // Cancel any chooser that is still waiting before registering the new one
        chooserCallbackState.value?.onReceiveValue(null)
        chooserCallbackState.value = filePathCallback
        return try {
            val intent = fileChooserParams.createIntent().apply {
                // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            fileLauncher.launch(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // Answering null releases the page's file input, and clearing the state stops a later
            // request from cancelling this callback again.
            chooserCallbackState.value?.onReceiveValue(null)
            chooserCallbackState.value = null
            false
        } catch (_: Exception) {
            chooserCallbackState.value?.onReceiveValue(null)
            chooserCallbackState.value = null
            false
        }
    }
}
