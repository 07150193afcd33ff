/*
 * Maps each non-blank configured Play product id to its plan name. If both ids are equal, the
 * "family" entry replaces "premium".
 */
@file:JvmName("PlayAccountBindingKt")

package com.telmetec.app

fun configuredPlayProducts(): Map<String, String> {
    return buildMap {
        if (AppConfig.PLAY_PREMIUM_PRODUCT_ID.isNotBlank()) {
            put(AppConfig.PLAY_PREMIUM_PRODUCT_ID, "premium")
        }
        if (AppConfig.PLAY_FAMILY_PRODUCT_ID.isNotBlank()) {
            put(AppConfig.PLAY_FAMILY_PRODUCT_ID, "family")
        }
    }
}
