/*
 * Checks URLs and cookie headers for the embedded web portal. Internal URLs must be https on the
 * site host or its www form, using one of the site's ports. External URLs must be plain https on
 * the default port. A custom playback URL is accepted only when the current page is internal. Any
 * parse failure makes a check return false instead of throwing.
 */
package com.telmetec.app

import java.net.URI

object OBGWebPortalPolicy {
    /**
     * Hosts are compared after lowercasing, so the entries here should be lowercase.
     */
    private val acceptedHosts = setOf(
        AppConfig.SITE_HOST,
        "www.${AppConfig.SITE_HOST}"
    )

    /**
     * Internal means https on one of the listed hosts, matched case-insensitively, with no user
     * info and only the site's port. Parse errors and URLs over 8,192 characters return false.
     */
    fun isAllowedInternalUrl(raw: String): Boolean {
        return try {
            val uri = URI(raw)
            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()

            scheme == "https" &&
                host != null &&
                acceptedHosts.contains(host) &&
                uri.rawUserInfo == null &&
                uri.port in AppConfig.SITE_PORTS &&
                raw.length <= 8_192
        } catch (_: Exception) {
            false
        }
    }

    fun isSafeExternalUrl(raw: String): Boolean {
        return try {
            val uri = URI(raw)
            uri.scheme?.lowercase() == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port == 443) &&
                raw.length <= 8_192
        } catch (_: Exception) {
            false
        }
    }

    fun isWebPlaybackSignal(raw: String, source: String?): Boolean {
        return try {
            val uri = URI(raw)
            source != null &&
                isAllowedInternalUrl(source) &&
                uri.scheme == "obg-app-media" &&
                uri.host == "web-start" &&
                uri.rawUserInfo == null &&
                uri.port == -1 &&
                uri.path in listOf("", "/") &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Null gives an empty list. For example, "a=1; b=2; a=3" gives [a, b], keeping the order of
     * first appearance.
     */
    fun cookieNames(raw: String?): List<String> {
        return (raw ?: "")
            .split(';')
            .mapNotNull { cookie ->
                cookie.trim()
                    .substringBefore('=')
                    .takeIf { name ->
                        name.isNotBlank() &&
                            name.length <= 100 &&
                            name.matches(Regex("[A-Za-z0-9_-]+"))
                    }
            }
            .distinct()
    }
}
