/*
 * Stores WebView state into an activity's saved Bundle within a size limit. save prefers the full
 * history bundle and falls back to the current URL only when history fails, is empty or is too
 * large. restorablePage admits only allowed portal URLs at the root or index page with no query.
 */
package com.telmetec.app

import android.os.Bundle
import android.os.Parcel
import java.net.URI

internal object SavedWebsiteState {
    const val HISTORY = "website"
    const val PAGE = "website_page"
    private const val MAX_ACTIVITY_STATE_BYTES = 64 * 1024
    private const val MAX_PAGE_LENGTH = 2048

    fun save(outState: Bundle, currentUrl: String?, saveHistory: (Bundle) -> Boolean) {
        val history = Bundle()
        val saved = try {
            saveHistory(history)
        } catch (_: RuntimeException) {
            // A failed history save falls back to saving the current page.
            false
        }
        if (saved && !history.isEmpty) {
            // Measuring a copy counts the entries already in outState without changing it until
            // the result fits.
            val candidate = Bundle(outState).apply { putBundle(HISTORY, history) }
            if (fits(candidate)) {
                outState.putBundle(HISTORY, history)
                return
            }
        }

        // With no restorable URL nothing is saved.
        val page = currentUrl?.let(::restorablePage) ?: return
            val candidate = Bundle(outState).apply { putString(PAGE, page) }
            if (fits(candidate)) {
                outState.putString(PAGE, page)
            }
    }

    fun restorablePage(url: String): String? {
        if (url.length > MAX_PAGE_LENGTH || !OBGWebPortalPolicy.isAllowedInternalUrl(url)) return null
        val location = URI(url)
        return url.takeIf {
            // For example, a URL ending in /index.html?tab=1 is rejected because it has a query.
            location.rawPath in setOf("", "/", "/index.html") && location.rawQuery == null
        }
    }

    private fun fits(state: Bundle): Boolean {
        val parcel = Parcel.obtain()
        return try {
            parcel.writeBundle(state)
            // The finally block recycles the parcel even when writing throws.
            parcel.dataSize() <= MAX_ACTIVITY_STATE_BYTES
        } finally {
            parcel.recycle()
        }
    }
}
