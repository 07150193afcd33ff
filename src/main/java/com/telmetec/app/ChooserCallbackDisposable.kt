package com.telmetec.app

import android.net.Uri
import android.webkit.ValueCallback
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ChooserCallbackDisposable(
    private val chooserCallbackState: MutableState<ValueCallback<Array<Uri>>?>
) : DisposableEffectResult {
    /**
     * A pending chooser is answered with null first, so WebView sees it cancelled.
     */
    override fun dispose() {
        chooserCallbackState.value?.onReceiveValue(null)
        chooserCallbackState.value = null
    }
}
