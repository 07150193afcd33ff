/*
 * Hashes a cookie with SHA-256 and returns the 32-byte digest as 64 lowercase hex characters.
 */
package com.telmetec.app

import java.security.MessageDigest

fun accountFingerprint(cookie: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(cookie.toByteArray(Charsets.UTF_8))
    return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
}
