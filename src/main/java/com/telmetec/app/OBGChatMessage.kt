/*
 * Holds one chat message; readAt and name default to empty strings.
 */
package com.telmetec.app

data class OBGChatMessage(
    val id: String,
    val senderId: String,
    val message: String,
    val createdAt: String,
    val readAt: String = "",
    val name: String = ""
)
