package com.telmetec.app

object AppConfig {
    const val BASE_URL = "https://music-portal.example/"
    val API_URL: String get() = BASE_URL.trimEnd('/') + "/api/index.php"
    val SINGLE_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/api/upload.php"
    val ALBUM_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/api/upload-album.php"
    val RELEASE_UPDATE_URL: String get() = BASE_URL.trimEnd('/') + "/api/release-update.php"
    val ARTIST_MEDIA_UPLOAD_URL: String get() = BASE_URL.trimEnd('/') + "/artist-media-upload.php"

    // Google Play product IDs.
    const val PLAY_FAMILY_PRODUCT_ID = ""
    const val PLAY_PREMIUM_PRODUCT_ID = ""
}
