/*
 * Lists the web tool screens the app can open.
 */
package com.telmetec.app

enum class WebTool {
  PUBLIC_PROFILE, TOP100_SETTINGS, ADS_SETTINGS, WEEKLY_SETTINGS, NEWS_SETTINGS
}
