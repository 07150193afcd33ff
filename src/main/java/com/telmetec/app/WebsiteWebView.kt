package com.telmetec.app

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

// Counts ACTION_UP touch events before passing them on to the WebView.
class WebsiteWebView(context: Context) : WebView(context) {
  var touchUps = 0
    private set

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Only the last finger lift counts, so ACTION_POINTER_UP and ACTION_CANCEL leave touchUps
    // unchanged.
    if (event.actionMasked == MotionEvent.ACTION_UP) {
      touchUps += 1
    }
    return super.onTouchEvent(event)
  }
}
