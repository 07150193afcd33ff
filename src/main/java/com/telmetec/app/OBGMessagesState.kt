/*
 * Immutable snapshot of the messages screen: current area, loaded lists, open thread and
 * selection, search and draft text, plus loading, sending and error flags, each with a default.
 */
package com.telmetec.app

data class OBGMessagesState(
    val area: OBGMessageArea = OBGMessageArea.CONVERSATIONS,
    val conversations: List<OBGConversation> = emptyList(),
    val people: List<OBGChatPerson> = emptyList(),
    val thread: OBGChatThread? = null,
    val community: List<OBGChatMessage> = emptyList(),
    val selected: OBGChatPerson? = null,
    val search: String = "",
    val draft: String = "",
    val loading: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null
)
