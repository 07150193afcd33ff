/*
 * Classifies URLs for the charts screen: whether a URL belongs to the charts site, which URL
 * should open that screen, whether a URL is the stream home, and where to return afterwards. Each
 * check first applies OBGWebPortalPolicy before looking at host or path.
 */
package com.telmetec.app

import java.net.URI
import java.util.Locale

object GlobalChartsNavigation {
    const val HOME = "https://globalaitop100.com/"

    fun isChartsPage(url: String): Boolean =
        OBGWebPortalPolicy.isSafeExternalUrl(url) &&
                host(url) in setOf("globalaitop100.com", "www.globalaitop100.com")

    /**
     * Only a charts-site root URL is returned unchanged; the internal path /global-top100, with or
     * without a trailing slash, maps to HOME, and anything else gives null.
     */
    fun entryUrl(url: String): String? =
        if (isChartsPage(url)) url.takeIf { URI(it).path.trimEnd('/').isEmpty() }
        else if (OBGWebPortalPolicy.isAllowedInternalUrl(url) &&
            URI(url).path.trimEnd('/') == "/global-top100"
        ) {
            HOME
        } else null

    fun isStreamHome(url: String): Boolean {
        if (!OBGWebPortalPolicy.isAllowedInternalUrl(url)) return false
        val current = URI(url)
        return current.path in listOf("", "/", "/index.html") &&
                current.rawQuery == null &&
                current.rawFragment == null
    }

    /**
     * A null or non-internal URL falls back to AppConfig.BASE_URL.
     */
    fun returnDestination(url: String?): String = url
        ?.takeIf(OBGWebPortalPolicy::isAllowedInternalUrl)
        ?: AppConfig.BASE_URL

    private fun host(url: String): String? = URI(url).host?.lowercase(Locale.ROOT)
}
