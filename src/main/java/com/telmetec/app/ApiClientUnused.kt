/*
 * Groups the result and page types for server calls inside a class built on an Android Context.
 * The types are a feed page of tracks, a paged comment list, job, credit-package, checkout and
 * credit-delivery results, a relay event, and an exception for calls that need a session. The
 * class itself holds only the base URL, a main-thread handler and a list of host names. Each
 * result type is a plain value class.
 */
package com.telmetec.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

// The unused part of another version of ApiClient (once ApiClient.8.kt): nothing in the app calls
// these types, and CommentPage needs a TrackComment that exists nowhere. Out of the build (see README).
class ApiClientUnused(private val ctx: Context) {
    private val base = AppConfig.BASE_URL
    /**
     * Built on the main looper, so any work posted through it runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Exact host names; a test against this list matches whole strings, so other subdomains are
     * not part of it.
     */
    private val ownApiHosts = listOf(
        "service.example",
        "auth.service.example",
        "www.service.example",
        "u.service.example"
    )

    /**
     * total defaults to null, so a page can be built without a count, and hasMore alone tells
     * whether more follows.
     */
    data class FeedPage(
        val items: List<Track>,
        val hasMore: Boolean,
        val total: Int? = null,
    )
    class SessionRequiredException(message: String) : IllegalStateException(message)

    /**
     * ok, status and error travel together in each of these results, so a caller reads a failure
     * from the value instead of catching an exception.
     */
    data class ProduceJobResult(val ok: Boolean, val status: Int, val payload: JSONObject, val error: String, val retryAfterSeconds: Int)
    data class CreditPackageResult(val ok: Boolean, val status: Int, val packages: List<JSONObject>, val currency: String, val productLookup: String, val error: String)
    data class CreditCheckoutResult(val ok: Boolean, val status: Int, val checkoutUrl: String, val error: String)
    /**
     * balanceBefore and balanceAfter hold the account's credit balance around this delivery, next
     * to the credits it added.
     */
    data class CreditDeliveryResult(
        val ok: Boolean,
        val status: Int,
        val event: String,
        val topupId: Int,
        val paymentIntent: String,
        val credits: Int,
        val balanceBefore: Int,
        val balanceAfter: Int,
        val friendInviteBonus: Int,
        val inviterRewardCredits: Int,
        val error: String
    )
    /**
     * nextOffset is where a following request would continue, alongside hasMore.
     */
    data class CommentPage(
        val comments: List<TrackComment>,
        val total: Int,
        val hasMore: Boolean,
        val nextOffset: Int
    )
    data class CompanionRelayEvent(
        val ok: Boolean,
        val event: String,
        val screen: String,
        val trackId: String,
        val playlistIds: String,
        val shortcutCount: Int,
        val offlineCount: Int,
        val deviceSync: Boolean,
        val anchorProduct: String,
        val anchorCart: String,
        val pendingAction: String,
        val postPreviewKey: String,
        val loginTarget: String,
        val arcCompanionTheme: Boolean,
        val sessionExpiringSoon: Boolean,
        val carouselCount: Int
    )
}
