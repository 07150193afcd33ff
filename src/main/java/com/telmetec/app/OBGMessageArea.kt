/*
 * Names the four message areas; OBGMessagesState defaults to CONVERSATIONS.
 */
package com.telmetec.app

enum class OBGMessageArea { CONVERSATIONS, PEOPLE, PRIVATE, COMMUNITY }
