/*
 * Turns a possibly relative video link into an absolute https URL on an allowed host, or returns
 * null.
 */
package com.telmetec.app

import java.net.URI
import java.util.Locale

object OBGClipUrls {
    private const val ROOT = "https://videohost.example/"
    private val hosts = setOf("videohost.example", "www.videohost.example")

    fun video(value: String?): String? { return try {
        val raw = value?.trim().orEmpty()
        // Protocol-relative and backslash prefixes are rejected before parsing, so they cannot
        // switch to another host.
        if (raw.isBlank() || raw.length > 4096 || raw.startsWith("//") || raw.startsWith("\\")) return null
        val candidate = URI(raw)
        if (candidate.rawUserInfo != null || candidate.fragment != null) return null
        // A relative path such as clips/a.mp4 resolves against ROOT.
        val absolute = URI(ROOT).resolve(candidate).normalize()
        val host = absolute.host?.lowercase(Locale.ROOT)
        // A port of -1 means no port was given. The clips feed itself and its media are on the
        // app's own site, at the site's port.
        val ownSite = host == AppConfig.SITE_HOST && absolute.port in AppConfig.SITE_PORTS
        if (absolute.scheme?.lowercase(Locale.ROOT) != "https" ||
            !(ownSite || host in hosts && absolute.port in setOf(-1, 443)) || absolute.rawUserInfo != null
        ) null else absolute.toASCIIString()
    } catch (e: Exception) {
        // A parse error returns null.
        null
    } }
}
