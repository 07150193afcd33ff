package com.telmetec.app

import java.net.URI
import java.util.Locale

object AppConfig {
    // The app's own site and API. A run or a test points it at another server (e.g. the stand-in in
    // stubs/) with the system property obg.base.url; without it the shipped address is used.
    val BASE_URL: String = baseUrl(System.getProperty("obg.base.url"))
    val API_URL: String get() = BASE_URL.trimEnd('/') + "/api/index.php"
    val SINGLE_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/api/upload.php"
    val ALBUM_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/api/upload-album.php"
    val RELEASE_UPDATE_URL: String get() = BASE_URL.trimEnd('/') + "/api/release-update.php"
    val ARTIST_MEDIA_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/artist-media-upload.php"
    // The app's media (audio, covers, clips) under /stream/; both media checks compare against it.
    val MEDIA_URL: String get() = BASE_URL.trimEnd('/') + "/stream/"

    // Host and port of the site as the checks compare them. A URL without a port means 443.
    val SITE_HOST: String get() = URI(BASE_URL).host.lowercase(Locale.ROOT)
    val SITE_PORTS: Set<Int> get() = URI(BASE_URL).port.let { if (it == -1 || it == 443) setOf(-1, 443) else setOf(it) }
    // The site's origins, with and without www., as the web pages' message bridges name them.
    val SITE_ORIGINS: Set<String> get() = URI(BASE_URL).port.let { if (it == -1 || it == 443) "" else ":$it" }
        .let { port -> setOf("https://$SITE_HOST$port", "https://www.$SITE_HOST$port") }

    internal fun baseUrl(setting: String?): String = setting?.takeIf { it.isNotBlank() } ?: "https://music-portal.example/"

    // Google Play product IDs.
    const val PLAY_FAMILY_PRODUCT_ID = ""
    const val PLAY_PREMIUM_PRODUCT_ID = ""
}
