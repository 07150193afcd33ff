/*
 * Turns a server JSON reply into an immutable snapshot of a free session, holding skip and
 * completion counters, ad progress and a playback ledger. An ad-free reply gives an unrestricted
 * state. If the ledger is missing, track, token, sequence and ended are carried over from the
 * previous snapshot, so a previous snapshot must be passed once the first ledger has been read.
 */
package com.telmetec.app

import org.json.JSONObject

internal data class FreePolicyState(
    val restricted: Boolean, val csrf: String = "",
    val skips: Int = 0, val completed: Int = 0,
    val adInProgress: Boolean = false, val adRemaining: Int = 0,
    val cycle: Long = 0, val track: String = "", val token: String = "",
    val sequence: Long = 0, val ended: Boolean = false,
    val allowed: Boolean = true, val adFreeAccount: Boolean = false
) {
    /**
     * An ad is due in a restricted session while one is running, after three completions, or after
     * five skips. These are the same upper bounds that parse enforces.
     */
    val due get() = restricted && (adInProgress || completed >= 3 || skips >= 5)
    companion object {
        fun parse(json: JSONObject, previous: FreePolicyState? = null): FreePolicyState {
            require(json.optBoolean("ok", false)) { "Free-Freigabe fehlt." }
            // An adFree flag or an explicit adsEnabled of false returns before csrf or the
            // counters are read, so those keys may be absent.
            if (json.optBoolean("adFree") || (json.has("adsEnabled") && !json.getBoolean("adsEnabled")))
                return FreePolicyState(false, adFreeAccount = json.optBoolean("adFree"))
            val csrf = json.getString("csrf"); require(csrf.isNotBlank()) { "Free-Sitzungstoken fehlt." }
            val ledger = json.optJSONObject("playback")
            require(ledger != null || previous != null) { "Free-Wiedergabestatus fehlt." }
            val skips = json.getInt("skipsUsed"); val completed = json.getInt("completed")
            val remaining = json.getInt("adRemaining")
            // An out-of-range counter, such as a skipsUsed of 6, throws IllegalArgumentException
            // like the checks above.
            require(skips in 0..5 && completed in 0..3 && remaining in 0..2)
            return FreePolicyState(
                true, csrf, skips, completed, json.getBoolean("adInProgress"), remaining,
                json.getLong("cycle"), ledger?.getString("track") ?: previous!!.track,
                ledger?.getString("token") ?: previous!!.token, ledger?.getLong("seq") ?: previous!!.sequence,
                ledger?.getBoolean("ended") ?: previous!!.ended, json.optBoolean("allowed", true)
            )
        }
    }
}
