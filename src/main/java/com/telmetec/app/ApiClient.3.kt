package com.telmetec.app

import java.time.Instant
import org.json.JSONObject

class ApiClient {

    suspend fun verifyGooglePlayPurchase(
        productId: String,
        purchaseToken: String,
        cookie: String,
        expectedUserId: String
    ): Result<GooglePlayVerification> = runCatching {
        val body = JSONObject()
            .put("product_id", productId)
            .put("purchase_token", purchaseToken)
            .put("obfuscated_account_id", PlayAccountBinding.id(expectedUserId))
        val result = post("google_play_verify", body, cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Google Play Kauf konnte nicht verifiziert werden.")
        val json = result.json ?: throw IllegalStateException("Kaufbestätigung fehlt.")
        // Both flags must be the JSON boolean true; a string "true" or a missing key fails.
        if (json.opt("ok") != true || json.opt("verified") != true) {
            throw IllegalStateException("Kauf wurde nicht ausdrücklich bestätigt.")
        }
        // The reply must echo the requested product and expected user; a missing "user" object
        // gives null and is rejected.
        if (json.optString("product_id") != productId ||
            json.optJSONObject("user")?.optString("id") != expectedUserId
        ) {
            throw IllegalStateException("Kaufbestätigung gehört nicht zum erwarteten Produkt oder Konto.")
        }
        val plan = json.optString("plan")
        if (plan !in setOf("premium", "family")) {
            throw IllegalStateException("Ungültiger bestätigter Tarif.")
        }
        val state = json.optString("subscription_state")
        // A canceled subscription is still accepted because it stays usable until expiry; the
        // expiry check below decides whether it has lapsed.
        if (state !in setOf(
                "SUBSCRIPTION_STATE_ACTIVE",
                "SUBSCRIPTION_STATE_IN_GRACE_PERIOD",
                "SUBSCRIPTION_STATE_CANCELED"
            )
        ) {
            throw IllegalStateException("Das Abo ist derzeit nicht aktiv.")
        }
        // Requires a real JSON boolean, so the false default of optBoolean further down only
        // matters if this check is dropped.
        if (json.opt("needs_acknowledgement") !is Boolean) {
            throw IllegalStateException("Status der Kaufbestätigung fehlt.")
        }
        // A missing or unparseable expiry_time becomes null and is rejected; an expiry equal to
        // now also counts as expired.
        val expiry = runCatching {
            Instant.parse(json.optString("expiry_time"))
        }.getOrNull()
        if (expiry == null || !expiry.isAfter(Instant.now())) {
            throw IllegalStateException("Die Abo-Laufzeit ist nicht bestätigt oder bereits abgelaufen.")
        }
        GooglePlayVerification(
            plan = json.optString("plan"),
            productId = json.optString("product_id", productId),
            subscriptionState = json.optString("subscription_state"),
            expiryTime = json.optString("expiry_time"),
            needsAcknowledgement = json.optBoolean("needs_acknowledgement", false)
        )
    }

    suspend fun playbackClaim(sessionId: String, deviceName: String, force: Boolean, cookie: String): Result<PlaybackClaimResult> = runCatching {
        val body = JSONObject().put("session_id", sessionId).put("device_name", deviceName).put("force", force)
        val result = post("playback_claim", body, cookie)
        if (result.ok) {
            // A successful reply without a body counts as no takeover.
            PlaybackClaimResult(true, takeoverEnabled = result.json?.optBoolean("taken_over", false) ?: false)
        } else if (result.json?.optBoolean("conflict", false) == true) {
            val active = result.json.optJSONObject("active") ?: JSONObject()
            PlaybackClaimResult(
                false,
                PlaybackConflict(active.optString("user_id", ""), active.optString("device_name", "Anderes Gerät")),
                result.json.optString("message", "Auf diesem Abo läuft bereits eine Wiedergabe.")
            )
        } else throw IllegalStateException(result.error ?: "Wiedergabe konnte nicht freigegeben werden.")
    }

    suspend fun playbackPing(sessionId: String, cookie: String): Result<Unit> = runCatching {
        val result = post("playback_ping", JSONObject().put("session_id", sessionId), cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Wiedergabe-Sitzung konnte nicht aktualisiert werden.")
    }

    suspend fun playbackRelease(sessionId: String, cookie: String): Result<Unit> = runCatching {
        val result = post("playback_release", JSONObject().put("session_id", sessionId), cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Wiedergabe-Sitzung konnte nicht beendet werden.")
    }

}
