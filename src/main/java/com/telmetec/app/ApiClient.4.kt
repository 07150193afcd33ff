package com.telmetec.app

import org.json.JSONObject

// Suspend calls for family membership (list, add, remove) and for streaming
// ads (fetching the next ad and recording an impression). They rely on these
// members declared elsewhere in this class:
//
//   suspend fun get(action: String, cookie: String): ApiResult
//   suspend fun post(action: String, body: JSONObject, cookie: String): ApiResult
//   private fun absoluteUrl(path: String): String?
object ApiClient {

    suspend fun familyMembers(cookie: String): Result<FamilyPayload> = runCatching {
        val result = get("family_members", cookie)
        // error throws inside runCatching, so the caller gets Result.failure carrying the server
        // message or this fallback text.
        if (!result.ok) error(result.error ?: "Family-Mitglieder konnten nicht geladen werden.")
        // A missing body is read as an empty object, so owner fields come back empty and limit
        // falls back to 3.
        val data = result.json ?: JSONObject()
        val owner = data.optJSONObject("owner") ?: JSONObject()
        val membersJson = data.optJSONArray("members")
        val members = buildList {
            if (membersJson != null) {
                for (i in 0 until membersJson.length()) {
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // list.
                    val item = membersJson.optJSONObject(i) ?: continue
                    add(
                        FamilyMember(
                            id = item.optString("id"),
                            name = item.optString("name", ""),
                            email = item.optString("email", "")
                        )
                    )
                }
            }
        }
        FamilyPayload(
            ownerId = owner.optString("id"),
            ownerName = owner.optString("name", ""),
            ownerEmail = owner.optString("email", ""),
            members = members,
            limit = data.optInt("limit", 3)
        )
    }

    suspend fun familyAdd(email: String, cookie: String): Result<Unit> = runCatching {
        val result = post("family_add", JSONObject().put("email", email.trim()), cookie)
        if (!result.ok) error(result.error ?: "Family-Mitglied konnte nicht hinzugefügt werden.")
    }

    suspend fun familyRemove(memberUserId: String, cookie: String): Result<Unit> = runCatching {
        val result = post("family_remove", JSONObject().put("member_user_id", memberUserId), cookie)
        if (!result.ok) error(result.error ?: "Family-Mitglied konnte nicht entfernt werden.")
    }

    suspend fun nextAd(cookie: String): Result<AdDecision> = runCatching {
        val result = get("ad_next", cookie)
        if (!result.ok) error(result.error ?: "Werbung konnte nicht geladen werden.")
        val data = result.json ?: JSONObject()
        val adJson = data.optJSONObject("ad")
        val ad = adJson?.let {
            // media_path wins over audio_path, and if both are blank the ad is discarded. A path
            // that absoluteUrl cannot resolve is used as given.
            val rawPath = it.optString("media_path", it.optString("audio_path", ""))
            if (rawPath.isBlank()) null else StreamAd(
                id = it.optInt("id", 0),
                title = it.optString("title", "OBG STREAM"),
                type = it.optString("media_type", "audio"),
                url = absoluteUrl(rawPath) ?: rawPath
            )
        }
        // A required flag is dropped when no usable ad came back, so callers never have to play a
        // missing ad. The interval defaults to 3 and is clamped to 1..20, so 0 becomes 1 and 50
        // becomes 20.
        AdDecision(
            required = data.optBoolean("required", false) && ad != null,
            everyTracks = data.optInt("every_tracks", 3).coerceIn(1, 20),
            ad = ad
        )
    }

    suspend fun adImpression(adId: Int, cookie: String): Result<Unit> = runCatching {
        val result = post("ad_impression", JSONObject().put("id", adId), cookie)
        if (!result.ok) error(result.error ?: "Werbe-Impression konnte nicht gespeichert werden.")
    }

}
