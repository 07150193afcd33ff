/*
 * Turns a user id into a fixed 64-character lowercase hex identifier, so the same id always gives
 * the same result.
 */
package com.telmetec.app

import java.security.MessageDigest

object PlayAccountBinding {
    // Hex-encoded SHA-256 of the namespaced user id
    fun id(userId: String): String {
        // A blank id throws IllegalArgumentException.
        require(userId.isNotBlank())
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("OBG_STREAM:play-account:v1:$userId".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
