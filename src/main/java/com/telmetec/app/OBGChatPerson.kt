/*
 * Identifies a chat participant by id and name, with role defaulting to listener.
 */
package com.telmetec.app

data class OBGChatPerson(
    val id: String,
    val name: String,
    val role: String = "listener"
)
