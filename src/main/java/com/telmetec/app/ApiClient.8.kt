package com.telmetec.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class ApiClient(private val ctx: Context) {
    private val base = BuildConfig.API_BASE
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ownApiHosts = listOf(
        "service.example",
        "auth.service.example",
        "www.service.example",
        "u.service.example"
    )

    data class ApiResult(val ok: Boolean, val status: Int, val json: JSONObject?, val setCookie: String, val error: String?, val csrf: String = "")
    data class FeedPage(
        val items: List<Track>,
        val hasMore: Boolean,
        val total: Int? = null,
    )
    /**
     * Subclasses IllegalStateException, so a catch for that type or a runCatching failure also
     * covers this case.
     */
    class SessionRequiredException(message: String) : IllegalStateException(message)

    data class ProduceJobResult(val ok: Boolean, val status: Int, val payload: JSONObject, val error: String, val retryAfterSeconds: Int)
    data class CreditPackageResult(val ok: Boolean, val status: Int, val packages: List<JSONObject>, val currency: String, val productLookup: String, val error: String)
    data class CreditCheckoutResult(val ok: Boolean, val status: Int, val checkoutUrl: String, val error: String)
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
    data class ArtistProfile(
        val userId: String,
        val artistName: String,
        val bio: String,
        val avatar: String,
        val banner: String,
        val location: String,
        val website: String,
        val instagram: String,
        val tiktok: String,
        val youtube: String,
        val facebook: String,
        val xUrl: String,
        val soundcloud: String,
        val spotify: String,
        val appleMusic: String,
        val verified: Boolean,
        val followers: Int
    )
    data class ArtistPagePayload(val profile: ArtistProfile, val tracks: List<Track>, val followers: Int, val following: Boolean)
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

    suspend fun addToPlaylist(playlistId: String, trackId: String, cookie: String?): Result<Unit> = runCatching {
        // The add call needs a fresh CSRF token from the session check.
        val security = get("security", cookie)
        check(security.ok) { security.error ?: "Sitzung konnte nicht gepr\u00fcft werden." }
        // A missing body or missing field both yield "", which the next check rejects before any
        // POST is sent.
        val csrf = security.json?.optString("csrf") ?: ""
        check(!csrf.isBlank()) { "Sitzungstoken fehlt. Bitte erneut anmelden." }
        val body = JSONObject().put("playlist_id", playlistId).put("track_id", trackId).toString()
        // The token goes in a header, not the body, so the body carries only the two ids.
        val res = request("playlist_add", "POST", body, cookie, headers = mapOf("X-OBG-CSRF" to csrf))
        // Both checks must pass: a 2xx-style `ok` alone is not enough, and `opt("ok") == true`
        // only matches a JSON boolean true, not "true" or 1.
        check(res.ok && res.json?.opt("ok") == true) {
            res.error ?: "Hinzuf\u00fcgen wurde nicht best\u00e4tigt. Bitte Playlist aktualisieren."
        }
    }

    suspend fun deletePlaylist(playlistId: String, cookie: String?): Result<Unit> = runCatching {
        val res = post("playlist_delete", JSONObject().put("playlist_id", playlistId), cookie)
        check(res.ok && res.json?.opt("ok") == true) {
            res.error ?: "L\u00f6schen wurde nicht best\u00e4tigt. Bitte Playlist aktualisieren."
        }
    }

    suspend fun artistPage(userId: String?, artistName: String?, cookie: String?): Result<ArtistPagePayload> = runCatching {
        // Look the artist up by id when known, otherwise by name.
        val query = if (!userId.isNullOrBlank()) {
            mapOf("id" to userId)
        } else {
            check(!artistName.isNullOrBlank()) { "Artist konnte nicht bestimmt werden." }
            mapOf("name" to artistName)
        }
        val res = request("artist", "GET", null, cookie, query)
        check(res.ok) { res.error ?: "Artist-Profil konnte nicht geladen werden." }
        // A missing "artist" object becomes an empty one, so every profile field falls back to its
        // default rather than failing.
        val artist = res.json?.optJSONObject("artist") ?: JSONObject()
        // Fallbacks for the artist name, in order: artist_name, then account_name, then the
        // requested name, then "Artist". userId falls back to the requested id.
        val profile = ArtistProfile(
            userId = artist.optString("user_id", userId ?: ""),
            artistName = artist.optString("artist_name", artist.optString("account_name", artistName ?: "Artist")),
            bio = artist.optString("bio", ""),
            avatar = absoluteUrl(artist.optString("avatar").takeIf { !it.isBlank() }),
            banner = absoluteUrl(artist.optString("banner").takeIf { !it.isBlank() }),
            location = artist.optString("location", ""),
            website = artist.optString("website", ""),
            instagram = artist.optString("instagram", ""),
            tiktok = artist.optString("tiktok", ""),
            youtube = artist.optString("youtube", ""),
            facebook = artist.optString("facebook", ""),
            xUrl = artist.optString("x_url", ""),
            soundcloud = artist.optString("soundcloud", ""),
            spotify = artist.optString("spotify", ""),
            appleMusic = artist.optString("apple_music", ""),
            verified = artist.optInt("verified", 0) == 1,
            followers = res.json?.optInt("followers", 0) ?: 0
        )
        val arr = res.json?.optJSONArray("tracks")
        val tracks = buildList {
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val t = arr.optJSONObject(i) ?: continue
                    // Blank strings become null so absoluteUrl receives null rather than "" for a
                    // missing cover or audio.
                    val cover = t.optString("cover").let { if (it.isBlank()) null else it }
                    val audio = t.optString("audio").let { if (it.isBlank()) null else it }
                    // hi_res_mastered may arrive as number or string.
                    val hiRes = t.optInt("hi_res_mastered", 0) == 1 || t.optString("hi_res_mastered") == "1"
                    // Tracks without an artist or owner_id inherit the profile's name and user id.
                    add(
                        Track(
                            t.optString("id"),
                            t.optString("title", "Untitled"),
                            t.optString("artist", profile.artistName),
                            t.optString("genre", "AI Music"),
                            absoluteUrl(cover),
                            absoluteUrl(audio),
                            hiRes,
                            t.optInt("stream_count", 0),
                            t.optString("production", ""),
                            t.optString("label_name", ""),
                            t.optString("owner_id", profile.userId),
                            t.optString("release_date", "")
                        )
                    )
                }
            }
        }
        // The follower count here and profile.followers read the same top-level field. A missing
        // body gives 0 and not-following.
        ArtistPagePayload(
            profile,
            ReleaseOrder.newestFirst(tracks),
            res.json?.optInt("followers", 0) ?: 0,
            res.json?.optBoolean("following", false) ?: false
        )
    }

}
