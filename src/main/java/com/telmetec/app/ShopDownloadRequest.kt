/*
 * Turns a raw download URI string into an order id and extension, or null when any check throws
 * inside runCatching; mime then gives audio/mpeg for mp3 and application/zip for everything else.
 */
package com.telmetec.app

import java.net.URI

data class ShopDownloadRequest(val order: String, val extension: String) {
  val mime: String get() = if (extension == "mp3") "audio/mpeg" else "application/zip"

  companion object {
    fun parse(raw: String): ShopDownloadRequest? = runCatching {
      val uri = URI(raw)
      require(uri.scheme == "obg-shop-download" && uri.host == "order" && uri.port == -1 && uri.rawUserInfo == null && uri.rawFragment == null)
      val order = uri.rawPath.removePrefix("/")
      require(order.matches(Regex("[A-Za-z0-9_-]{1,120}")))
      // The raw query must equal format=mp3 or format=zip exactly, so extra or reordered
      // parameters fail.
      val extension = when (uri.rawQuery) {
        "format=mp3" -> "mp3"
        "format=zip" -> "zip"
        else -> error("format")
      }
      ShopDownloadRequest(order, extension)
    }.getOrNull()
  }
}
