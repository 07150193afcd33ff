/*
 * Pairs one chat participant with that conversation's list of messages.
 */
package com.telmetec.app

data class OBGChatThread(
    val person: OBGChatPerson,
    val messages: List<OBGChatMessage>
)
