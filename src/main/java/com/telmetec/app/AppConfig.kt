package com.telmetec.app

object AppConfig {
    // The app's own site and API. A run or a test points it at another server (e.g. the stand-in in
    // stubs/) with the system property obg.base.url; without it the shipped address is used.
    val BASE_URL: String = System.getProperty("obg.base.url")?.takeIf { it.isNotBlank() } ?: "https://music-portal.example/"
    val API_URL: String get() = BASE_URL.trimEnd('/') + "/api/index.php"
    val SINGLE_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/api/upload.php"
    val ALBUM_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/api/upload-album.php"
    val RELEASE_UPDATE_URL: String get() = BASE_URL.trimEnd('/') + "/api/release-update.php"
    val ARTIST_MEDIA_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/artist-media-upload.php"

    // Google Play product IDs.
    const val PLAY_FAMILY_PRODUCT_ID = ""
    const val PLAY_PREMIUM_PRODUCT_ID = ""
}
