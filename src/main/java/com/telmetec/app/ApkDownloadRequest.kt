/*
 * Checks a raw URL against the site policy and a versioned APK path, returning a request or, on
 * any mismatch or parse error, null.
 */
package com.telmetec.app

import java.net.URI

data class ApkDownloadRequest(val url: String, val name: String) {
    companion object {
        fun parse(raw: String): ApkDownloadRequest? = try {
            val parsed = URI(raw)
            val path = parsed.rawPath.orEmpty()
            // Without query or fragment, the text after the last slash, e.g.
            // OBG_STREAM_ANDROID_V012.apk, is the file name.
            if (
                OBGWebPortalPolicy.isAllowedInternalUrl(raw) &&
                parsed.rawQuery == null &&
                parsed.rawFragment == null &&
                Regex("""/(?:stream/)?obg-performance/android-download-v[0-9]+(?:-[0-9]+)*/OBG_STREAM_ANDROID_V[0-9]{3}\.apk""").matches(path)
            ) ApkDownloadRequest(raw, path.substringAfterLast('/')) else null
        } catch (_: Exception) { null }
    }
}
