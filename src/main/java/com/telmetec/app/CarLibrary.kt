package com.telmetec.app

import java.net.URI

// Accepts only HTTPS URLs without user info on the catalog host, or under /stream/ on the media host.
fun trustedObgUri(value: String?): Boolean = runCatching {
    // Null, blank or over-4096-character input fails before parsing. Parse errors also give false
    // through runCatching.
    if (value.isNullOrBlank() || value.length > 4096) return@runCatching false
    val uri = URI(value)
    val obg = URI(AppConfig.BASE_URL)
    val media = URI(AppConfig.MEDIA_URL)
    // A missing port (-1) counts as 443, so an explicit :443 and no port compare equal.
    val port = uri.port.takeIf { it >= 0 } ?: 443
    val obgPort = obg.port.takeIf { it >= 0 } ?: 443
    uri.scheme.equals("https", true) && uri.userInfo == null &&
            (uri.host.equals(obg.host, true) && port == obgPort ||
                    uri.host.equals(media.host, true) &&
                    port == (media.port.takeIf { it >= 0 } ?: 443) && uri.path.orEmpty().startsWith(media.path))
}.getOrDefault(false)
