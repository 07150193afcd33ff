/*
 * Trims and caps chat text; valid counts untrimmed length, so surrounding spaces count toward
 * maxChars.
 */
package com.telmetec.app

object OBGChatInput {
    fun normalize(text: String, maxChars: Int): String =
        text.trim().take(maxChars)

    fun valid(text: String, maxChars: Int): Boolean =
        text.isNotBlank() && text.length <= maxChars
}
