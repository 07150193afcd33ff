/*
 * Immutable pair of a user id and a device name, both non-null.
 */
package com.telmetec.app

data class PlaybackConflict(
    val userId: String,
    val deviceName: String
)
