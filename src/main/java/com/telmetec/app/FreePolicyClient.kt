/*
 * Keeps a server-granted playback permission for restricted listening by sending JSON actions
 * through ApiClient and storing each parsed answer as state. Every action goes through exchange,
 * which checks the account before and after the request and retries once on status 0 or 5xx. start
 * must succeed before progress, because progress needs a state with a token. The ad actions take
 * the legacy path, which also hands the previous state to FreePolicyState.parse.
 */
package com.telmetec.app

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal class FreePolicyClient(
    private val api: ApiClient,
    private val cookie: String,
    private val isCurrentAccount: () -> Boolean = { true },
) {
    // The last server answer; its csrf value is sent with the next request.
    var state: FreePolicyState? = null
        private set

    // Stays set if exchange throws, so a later start for the same track resends the same eventId.
    private var pendingStart: JSONObject? = null

    private fun checkAccount() {
        if (!isCurrentAccount()) throw CancellationException("Konto gewechselt")
    }

    private suspend fun exchange(
        legacy: Boolean = false,
        body: JSONObject? = null,
    ): FreePolicyState {
        checkAccount()
        var response = api.freePolicyRequest(legacy, body, cookie, state?.csrf)
        // Checked again after the request, so an answer that arrives after an account switch is
        // thrown away instead of stored.
        checkAccount()
        if (!response.ok && (response.statusCode == 0 || response.statusCode >= 500)) {
            // Retry once after a network failure or a server error.
            response = api.freePolicyRequest(legacy, body, cookie, state?.csrf)
            checkAccount()
        }
        val json = response.json
        if (!response.ok || json == null) {
            throw IllegalStateException(response.error ?: "Free-Freigabe nicht erreichbar.")
        }
        return FreePolicyState.parse(json, if (legacy) state else null)
            .also { state = it }
    }

    suspend fun refresh(): FreePolicyState = exchange()

    suspend fun start(track: String): FreePolicyState {
        val current = state ?: refresh()
        if (!current.restricted) return current
        // A pending start body for the same track is reused so a retry keeps
        // its eventId; a different track gets a fresh request.
        val retainedPending = pendingStart?.takeIf { it.optString("track") == track }
        val body = retainedPending ?: JSONObject()
            .put("action", "start")
            .put("track", track)
            .put("token", current.token)
            .put("eventId", UUID.randomUUID().toString())
        pendingStart = body
        val next = exchange(body = body)
        pendingStart = null
        // A denied answer passes. An allowed one must name the requested track and carry a token,
        // or an IllegalStateException is thrown.
        check(!next.allowed || (next.track == track && next.token.isNotBlank())) {
            "Server hat den Song nicht bestätigt."
        }
        return next
    }

    suspend fun progress(
        played: Long,
        position: Long,
        duration: Long,
        ended: Boolean = false,
    ): FreePolicyState {
        val current = checkNotNull(state)
        if (!current.restricted) return current
        val token = current.token.ifBlank { error("Song-Freigabe fehlt.") }
        // seq is the current sequence plus one. played is clamped to 0..60000, so 75000 is sent as
        // 60000. Negative position or duration is sent as 0.
        val body = JSONObject()
            .put("action", if (ended) "end" else "progress")
            .put("token", token)
            .put("seq", current.sequence + 1)
            .put("played", played.coerceIn(0L, 60_000L))
            .put("position", position.coerceAtLeast(0))
            .put("duration", duration.coerceAtLeast(0))
        val next = exchange(body = body)
        // Only an allowed renewal lets playback continue.
        if (!next.allowed) error("Die Wiedergabefreigabe hat sich geändert. Bitte erneut starten.")
        return next
    }

    suspend fun seek(): FreePolicyState = exchange(body = JSONObject()
        .put("action", "seek")
        .put("token", checkNotNull(state).token)
        .put("eventId", UUID.randomUUID().toString()))

    suspend fun startAds(): FreePolicyState =
        exchange(legacy = true, body = JSONObject()
            .put("action", "ad_start")
            .put("eventId", UUID.randomUUID().toString()))

    // The caller supplies the eventId here, unlike startAds, which makes a new one.
    suspend fun completeSpot(eventId: String): FreePolicyState =
        exchange(true, JSONObject().put("action", "ad_spot_complete").put("eventId", eventId))
}
