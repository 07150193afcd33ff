/*
 * Accepts a bridge message only from the main frame of an allowed internal origin, at most 4096
 * characters, parseable JSON and with a known type; returns null otherwise.
 */
package com.telmetec.app

import org.json.JSONObject

object WebAppMessage {
    fun parse(raw: String, origin: String, mainFrame: Boolean): JSONObject? {
        if (!mainFrame || !OBGWebPortalPolicy.isAllowedInternalUrl(origin) || raw.length > 4_096) {
            return null
        }

        val data = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (data.optString("type") !in setOf("media", "request", "userPause", "admin")) {
            return null
        }

        if (data.optString("type") == "admin" &&
            data.optString("action") !in setOf("auto", "help")) return null

        // Ids must match the page's base-36 request ids.
        if (data.optString("type") == "request" &&
            data.optString("id").matches(Regex("[a-z0-9-]{1,80}")).not()) return null

        return data
    }
}
