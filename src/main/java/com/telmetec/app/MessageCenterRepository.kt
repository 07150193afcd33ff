/*
 * Fetches and sends private and community chat messages through ApiClient and turns the JSON
 * replies into chat model objects. Each public call runs inside runCatching, so a failure comes
 * back as a failed Result instead of being thrown. Every reply first goes through verified, then
 * array walks the expected list, and entries without a non-blank id are dropped.
 */
package com.telmetec.app

import org.json.JSONArray
import org.json.JSONObject

class MessageCenterRepository(private val api: ApiClient = ApiClient()) {
    /**
     * Accepts a reply only if the transport succeeded and the JSON carries "ok": true. A null json
     * makes the comparison null != true and throws, so the !! below never sees null.
     */
    private fun verified(result: ApiResult): JSONObject {
        if (!result.ok || result.json?.optBoolean("ok", false) != true) {
            throw IllegalStateException(result.error ?: "Nachrichten sind momentan nicht erreichbar.")
        }
        return result.json!!
    }

    /**
     * A missing array yields no callbacks, and elements that are not objects are skipped.
     */
    private fun array(value: JSONArray?, parse: (JSONObject) -> Unit) {
        value ?: return
        for (i in 0 until value.length()) {
            value.optJSONObject(i)?.let(parse)
        }
    }

    /**
     * The id is trimmed so that whitespace-only ids count as blank in the callers' checks. A blank
     * or missing name becomes "Nutzer", and the role defaults to "listener".
     */
    private fun person(json: JSONObject) = OBGChatPerson(
        json.optString("id").trim(),
        json.optString("name", "Nutzer").ifBlank { "Nutzer" },
        json.optString("role", "listener")
    )

    suspend fun conversations(cookie: String?): Result<List<OBGConversation>> = runCatching {
        val json = verified(api.get("message_conversations", cookie))
        val result = mutableListOf<OBGConversation>()
        array(json.optJSONArray("conversations")) {
            val partner = person(it)
            if (partner.id.isNotBlank()) {
                // A negative unread count is clamped, so -3 becomes 0.
                result += OBGConversation(partner, it.optString("last_message"), it.optInt("unread", 0).coerceAtLeast(0), it.optString("created_at"))
            }
        }
        result
    }

    suspend fun users(query: String, cookie: String?): Result<List<OBGChatPerson>> = runCatching {
        val json = verified(api.getWithParams("message_users", mapOf("q" to query.take(100)), cookie))
        val result = mutableListOf<OBGChatPerson>()
        array(json.optJSONArray("users")) {
            val user = person(it)
            if (user.id.isNotBlank()) result += user
        }
        // Duplicate ids keep their first occurrence.
        result.distinctBy { it.id }
    }

    suspend fun thread(userId: String, cookie: String?): Result<OBGChatThread> = runCatching {
        require(userId.isNotBlank()) { "Empfänger fehlt." }
        val json = verified(api.getWithParams("message_thread", mapOf("user_id" to userId), cookie))
        // Without a user object, a placeholder with the requested id is used. A reply about
        // another user fails the check, for example asking for "7" and getting "8".
        val user = json.optJSONObject("user")?.let(::person) ?: OBGChatPerson(userId, "Nutzer")
        check(user.id == userId) { "Die Serverantwort gehört zu einem anderen Gespräch." }
        val messages = mutableListOf<OBGChatMessage>()
        array(json.optJSONArray("messages")) {
            val id = it.optString("id").trim()
            if (id.isNotBlank()) messages += OBGChatMessage(id, it.optString("sender_id"), it.optString("message"), it.optString("created_at"), it.optString("read_at"))
        }
        OBGChatThread(user, messages)
    }

    suspend fun community(cookie: String?): Result<List<OBGChatMessage>> = runCatching {
        val json = verified(api.get("community_messages", cookie))
        val messages = mutableListOf<OBGChatMessage>()
        array(json.optJSONArray("messages")) {
            val id = it.optString("id").trim()
            if (id.isNotBlank()) messages += OBGChatMessage(id, it.optString("user_id"), it.optString("message"), it.optString("created_at"), name = it.optString("name", "Nutzer"))
        }
        messages
    }

    suspend fun sendPrivate(userId: String, message: String, cookie: String?): Result<Unit> = runCatching {
        require(userId.isNotBlank() && OBGChatInput.valid(message, 2000)) { "Ungültige Nachricht (max. 2000 Zeichen)." }
        // The reply body is discarded, and only verification success matters.
        verified(api.post("message_send", JSONObject().put("recipient_id", userId).put("message", message.trim()), cookie))
    }

    suspend fun sendCommunity(message: String, cookie: String?): Result<Unit> = runCatching {
        require(OBGChatInput.valid(message, 1000)) { "Ungültiger Community-Beitrag (max. 1000 Zeichen)." }
        verified(api.post("community_send", JSONObject().put("message", message.trim()), cookie))
    }
}
