/*
 * Holds one chat summary: partner, last message text, unread count and creation time.
 */
package com.telmetec.app

data class OBGConversation(
    val person: OBGChatPerson,
    val lastMessage: String,
    val unread: Int,
    val createdAt: String
)
