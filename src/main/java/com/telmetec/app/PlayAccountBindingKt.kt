@file:JvmName("PlayAccountBindingKt")

package com.telmetec.app

/**
 * Maps product id to tier. An entry is added only when its id is non-blank.
 */
fun configuredPlayProducts(): Map<String, String> {
    return buildMap {
        if ("".isNotBlank()) {
            put("", "premium")
        }
        if ("".isNotBlank()) {
            put("", "family")
        }
    }
}
