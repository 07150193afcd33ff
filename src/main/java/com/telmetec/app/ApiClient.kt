/*
 * Wraps the backend's JSON-over-HTTP API. Every call funnels into the private request method,
 * which runs on the IO dispatcher and sends either an action query to apiUrl or a request to an
 * endpoint resolved next to it. request returns an ApiResult whose ok flag needs both a 2xx status
 * and a JSON body whose ok is not false. The typed methods then add their own checks, often
 * demanding a literal boolean ok=true and the expected array or object, and map rows into app
 * models, skipping rows with blank ids and often dropping duplicate ids. Most methods return a
 * Result through runCatching; the two account-setting updates throw to their caller instead, and
 * relative media paths become full URLs through absoluteUrl.
 */
package com.telmetec.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * apiUrl is both the default target of request and the base against which the relative endpoint
 * names below are resolved; userAgent is sent only when it is non-blank, otherwise the connection
 * keeps its default agent.
 */
class ApiClient(
    private val apiUrl: String = AppConfig.API_URL,
    private val userAgent: String? = null
) {

    /** Ohne Body GET, sonst POST; legacy wählt free-playback-state.php statt free-policy-v447.php. */
    internal suspend fun freePolicyRequest(
        legacy: Boolean,
        body: JSONObject?,
        cookie: String?,
        csrf: String? = null
    ): ApiResult {
        val method = if (body == null) "GET" else "POST"
        val payload = body?.toString()
        // URL(base, relative) resolves against the directory of apiUrl, so a base whose path ends
        // in /api/index.php yields /api/free-policy-v447.php on the same host.
        val endpoint = URL(URL(apiUrl), if (legacy) "free-playback-state.php" else "free-policy-v447.php").toString()
        val headers = csrf?.let { mapOf("X-OBG-Free-CSRF" to it) } ?: emptyMap()
        // The action is empty, so request sends straight to the resolved endpoint with no query
        // string; the CSRF header is attached only when csrf is non-null.
        return request("", method, payload, cookie, endpoint = endpoint, headers = headers)
    }

    /**
     * Thin wrapper using apiUrl as endpoint; the action name becomes the action query parameter.
     */
    suspend fun get(action: String, cookie: String? = null): ApiResult = request(action, "GET", null, cookie)
    /**
     * params are form-encoded and appended after action, e.g. action a with {id: "x y"} becomes
     * ?action=a&id=x+y.
     */
    suspend fun getWithParams(action: String, params: Map<String, String>, cookie: String?): ApiResult =
        request(action, "GET", null, cookie, params)
    suspend fun post(action: String, body: JSONObject, cookie: String? = null): ApiResult =
        request(action, "POST", body.toString(), cookie)

    /** Lädt das Künstlerverzeichnis aus dem Katalog-Endpunkt. */
    internal suspend fun artistDirectory(cookie: String?): Result<List<CarArtist>> = runCatching {
        // The leading ../ climbs one directory above apiUrl's directory, so a base path
        // /api/index.php resolves to /obg-performance/artist-directory-v1/catalog-v21.php.
        val endpoint = URL(URL(apiUrl), "../obg-performance/artist-directory-v1/catalog-v21.php").toString()
        val response = request("", "GET", null, cookie, endpoint = endpoint)
        // Needs both request success and a literal JSON boolean true under ok; a string "true" or
        // a missing ok key fails here even when request reported success.
        check(response.ok && response.json?.opt("ok") == true) { response.error ?: "Künstler konnten nicht geladen werden." }
        val rows = response.json?.optJSONArray("artists") ?: error("Künstlerliste fehlt.")
        // The cap rejects the whole response, not just the extra rows, once more than 10,000
        // entries arrive.
        require(rows.length() <= 10_000) { "Zu viele Künstler." }
        val artists = buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val id = item.optString("id").trim()
                val name = item.optString("name").trim()
                // Rows that are not objects, or lack an id or a name after trimming, are skipped
                // rather than failing the load.
                if (id.isBlank() || name.isBlank()) continue
                // Names are cut to their first 180 characters; a blank image becomes a null URL.
                add(CarArtist(id, name.take(180), absoluteUrl(item.optString("image").takeIf { it.isNotBlank() })))
            }
        }
        // distinctBy keeps the first row seen for each id, so a later duplicate with different
        // data is dropped.
        artists.distinctBy { it.id }
    }

    /** Lädt die Alben aus der Bibliothek. */
    suspend fun albums(cookie: String? = null): Result<List<AlbumCollection>> = runCatching {
        // Goes through get, so albums is an action parameter on apiUrl rather than a separate
        // endpoint; the same ok=true and array checks as artistDirectory follow.
        val response = get("albums", cookie)
        check(response.ok && response.json?.opt("ok") == true) { response.error ?: "Alben konnten nicht geladen werden." }
        val rows = response.json?.optJSONArray("albums") ?: error("Albumliste fehlt in der Antwort.")
        val albums = buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val id = item.optString("id").trim()
                if (id.isBlank()) continue
                // Missing text fields become empty strings except title and release_type, which
                // have their own defaults; a negative track_count is raised to 0.
                add(
                    AlbumCollection(
                        id = id,
                        ownerId = item.optString("owner_id"),
                        title = item.optString("title", "Album"),
                        artist = item.optString("artist"),
                        releaseType = item.optString("release_type", "album"),
                        cover = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }),
                        releaseDate = item.optString("release_date"),
                        trackCount = item.optInt("track_count", 0).coerceAtLeast(0)
                    )
                )
            }
        }
        albums.distinctBy { it.id }
    }

    /**
     * Returns one reference per album and track pair; the list is not deduplicated, so a track can
     * appear under several albums.
     */
    suspend fun albumMembership(cookie: String? = null): Result<List<AlbumTrackRef>> = runCatching {
        val endpoint = URL(URL(apiUrl), "obg-album-search-v1.php").toString()
        val response = request("", "GET", null, cookie, endpoint = endpoint)
        check(response.ok && response.json?.opt("ok") == true) { response.error ?: "Albumtracks konnten nicht geladen werden." }
        val rows = response.json?.optJSONArray("tracks") ?: error("Album-Trackliste fehlt in der Antwort.")
        buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val albumId = item.optString("album_id").trim()
                val trackId = item.optString("track_id").trim()
                if (albumId.isBlank() || trackId.isBlank()) continue
                // track_number is read as text and parsed; non-numeric, zero or negative values
                // become null, e.g. "07" gives 7 and "0" gives null.
                add(
                    AlbumTrackRef(
                        albumId = albumId,
                        trackId = trackId,
                        title = item.optString("track_title"),
                        artist = item.optString("track_artist"),
                        number = item.optString("track_number").toIntOrNull()?.takeIf { it > 0 }
                    )
                )
            }
        }
    }

    internal suspend fun sharedSong(slug: String?, artist: String?, id: String?): Result<Track> = runCatching {
        // Builds the query from whichever of slug, artist and id are given; the same id is sent
        // under both ref and id.
        val extra = mutableMapOf("slug" to slug, "artist" to artist)
        if (id != null) {
            extra["ref"] = id
            extra["id"] = id
        }
        // mapNotNull drops null values, so with only a slug the query is
        // action=track_resolve&slug=…; the cookie is null, so no session cookie is sent.
        val result = request("track_resolve", "GET", null, null, extra.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
        if (!result.ok || result.json?.opt("ok") != true) error(result.error ?: "Song konnte nicht geladen werden.")
        val track = result.json?.optJSONObject("track") ?: error("Song fehlt in der Antwort.")
        val trackId = track.optString("id")
        val audioPath = track.optString("audio").takeIf { it.isNotBlank() }
        val audioUrl = absoluteUrl(audioPath)
        // A track is usable only with a non-blank id and audio; the audio path is made absolute
        // first, so a relative path passes and a blank one fails.
        if (trackId.isBlank() || audioUrl.isNullOrBlank()) error("Dieser Song ist zurzeit nicht verfügbar.")
        Track(
            id = trackId,
            title = track.optString("title", "Song"),
            artist = track.optString("artist", "OBG STREAM"),
            genre = track.optString("genre", "AI Music"),
            cover = absoluteUrl(track.optString("cover").takeIf { it.isNotBlank() }),
            audio = audioUrl,
            hiRes = track.optInt("hi_res_mastered", 0) == 1,
            streamCount = track.optInt("stream_count", 0),
            production = track.optString("production"),
            label = track.optString("label_name"),
            ownerId = track.optString("owner_id")
        )
    }

    suspend fun tracks(cookie: String? = null): Result<List<Track>> = runCatching {
        val result = get("tracks", cookie)
        if (!result.ok || result.json?.opt("ok") != true) error(result.error ?: "Releases konnten nicht bestätigt werden.")
        val array = result.json?.optJSONArray("tracks") ?: error("Titelliste fehlt in der Antwort.")
        // Each object row with a non-blank id becomes a Track; hi_res_mastered counts when it is
        // the number 1 or the string "1", and missing text fields fall back to the literal
        // defaults shown.
        val parsed = buildList { repeat(array.length()) { index -> val item = array.optJSONObject(index); if (item != null) { val trackId = item.optString("id"); if (trackId.isNotBlank()) add(Track(id = trackId, title = item.optString("title", "Untitled"), artist = item.optString("artist", "OBG STREAM"), genre = item.optString("genre", "AI Music"), cover = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }), audio = absoluteUrl(item.optString("audio").takeIf { it.isNotBlank() }), hiRes = item.optInt("hi_res_mastered", 0) == 1 || item.optString("hi_res_mastered") == "1", streamCount = item.optInt("stream_count", 0), production = item.optString("production", ""), label = item.optString("label_name", ""), ownerId = item.optString("owner_id", ""), releaseDate = item.optString("release_date", ""))) } }
        }
        // Duplicates by id are removed before ordering, keeping the first row the server sent for
        // each id.
        ReleaseOrder.newestFirst(parsed.distinctBy { it.id })
    }

    suspend fun premiumExclusiveRights(cookie: String?): Result<Map<String, Boolean>> = runCatching {
        val dedicatedUrl = URL(URL(apiUrl), "obg-premium-exclusive-info-v15.php").toString()
        // Fetched without an action from the endpoint resolved beside apiUrl.
        val result = request("", "GET", null, cookie, endpoint = dedicatedUrl)
        // The server's error text is replaced by a fixed message here.
        if (!result.ok || result.json?.opt("ok") != true) error("Premium-Rechte konnten nicht bestätigt werden.")
        val array = result.json?.optJSONArray("premium_tracks") ?: error("Premium-Rechteliste fehlt.")
        // Parsing is strict: getJSONObject, getString and getBoolean throw on a missing or
        // mistyped entry, and require demands a non-blank id and a real boolean full_access, so
        // one bad row fails the whole map; a repeated id keeps the value of its last row.
        buildMap { repeat(array.length()) { index -> val item = array.getJSONObject(index); val trackId = item.getString("id"); require(trackId.isNotBlank() && item.opt("full_access") is Boolean); put(trackId, item.getBoolean("full_access")) } }
    }

    internal suspend fun verifyGooglePlayPurchase(
        productId: String,
        purchaseToken: String,
        cookie: String,
        expectedUserId: String
    ): Result<GooglePlayVerification> = runCatching {
        // The account value sent with the purchase comes from
        // PlayAccountBinding.id(expectedUserId), and the reply must later name expectedUserId
        // itself.
        val body = JSONObject()
            .put("product_id", productId)
            .put("purchase_token", purchaseToken)
            .put("obfuscated_account_id", PlayAccountBinding.id(expectedUserId))
        val result = post("google_play_verify", body, cookie)
        // Each check below throws, so the Result fails at the first unmet condition: transport,
        // explicit ok and verified flags, product and account match, plan, subscription state,
        // acknowledgement flag, then expiry.
        if (!result.ok) throw IllegalStateException(result.error ?: "Google Play Kauf konnte nicht verifiziert werden.")
        val json = result.json ?: throw IllegalStateException("Kaufbestätigung fehlt.")
        if (json.opt("ok") != true || json.opt("verified") != true) {
            throw IllegalStateException("Kauf wurde nicht ausdrücklich bestätigt.")
        }
        // Both the echoed product_id and user.id must equal what was requested; a missing user
        // object yields null, which cannot equal expectedUserId.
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
        // A canceled state is accepted here; whether it still counts is left to the expiry check
        // below.
        if (state !in setOf(
                "SUBSCRIPTION_STATE_ACTIVE",
                "SUBSCRIPTION_STATE_IN_GRACE_PERIOD",
                "SUBSCRIPTION_STATE_CANCELED"
            )
        ) {
            throw IllegalStateException("Das Abo ist derzeit nicht aktiv.")
        }
        // needs_acknowledgement must be present as a JSON boolean; a string or a missing value
        // fails.
        if (json.opt("needs_acknowledgement") !is Boolean) {
            throw IllegalStateException("Status der Kaufbestätigung fehlt.")
        }
        // Instant.parse expects an ISO-8601 instant with a zone such as a trailing Z; anything
        // unparsable becomes null and fails below, as does an expiry equal to or before now.
        val expiry = runCatching {
            Instant.parse(json.optString("expiry_time"))
        }.getOrNull()
        if (expiry == null || !expiry.isAfter(Instant.now())) {
            throw IllegalStateException("Die Abo-Laufzeit ist nicht bestätigt oder bereits abgelaufen.")
        }
        // Fields are reread from the JSON already validated above, so plan and state here are the
        // values just checked.
        GooglePlayVerification(
            plan = json.optString("plan"),
            productId = json.optString("product_id", productId),
            subscriptionState = json.optString("subscription_state"),
            expiryTime = json.optString("expiry_time"),
            needsAcknowledgement = json.optBoolean("needs_acknowledgement", false)
        )
    }

    suspend fun playbackClaim(sessionId: String, deviceName: String, takeOver: Boolean, cookie: String): Result<PlaybackClaimResult> = runCatching {
        // force asks the server to take over an existing session when takeOver is true.
        val body = JSONObject().put("session_id", sessionId).put("device_name", deviceName).put("force", takeOver)
        val result = post("playback_claim", body, cookie)
        // Three outcomes: success with the server's taken_over flag, a refused claim when the
        // error body carries conflict=true, or a thrown failure for any other error.
        if (result.ok) {
            PlaybackClaimResult(true, takenOver = result.json?.optBoolean("taken_over", false) ?: false)
        } else if (result.json?.optBoolean("conflict", false) == true) {
            // The active session details may be missing, in which case an empty object supplies
            // the defaults.
            val active = result.json.optJSONObject("active") ?: JSONObject()
            PlaybackClaimResult(
                false,
                PlaybackConflict(active.optString("user_id", ""), active.optString("device_name", "Anderes Gerät")),
                result.json.optString("message", "Auf diesem Abo läuft bereits eine Wiedergabe.")
            )
        } else throw IllegalStateException(result.error ?: "Wiedergabe konnte nicht freigegeben werden.")
    }

    /**
     * Only transport and the ok flag from request decide success; the response body is otherwise
     * ignored.
     */
    suspend fun playbackPing(sessionId: String, cookie: String): Result<Unit> = runCatching {
        val result = post("playback_ping", JSONObject().put("session_id", sessionId), cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Wiedergabe-Sitzung konnte nicht aktualisiert werden.")
    }

    suspend fun playbackRelease(sessionId: String, cookie: String): Result<Unit> = runCatching {
        val result = post("playback_release", JSONObject().put("session_id", sessionId), cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Wiedergabe-Sitzung konnte nicht beendet werden.")
    }

    /**
     * Success comes from request alone; a missing owner or members array gives empty owner fields
     * and an empty list, and members without an id are kept with an empty id.
     */
    suspend fun familyMembers(cookie: String): Result<FamilyPayload> = runCatching {
        val result = get("family_members", cookie)
        if (!result.ok) error(result.error ?: "Family-Mitglieder konnten nicht geladen werden.")
        val data = result.json ?: JSONObject()
        val owner = data.optJSONObject("owner") ?: JSONObject()
        val membersJson = data.optJSONArray("members")
        val members = buildList {
            if (membersJson != null) {
                for (i in 0 until membersJson.length()) {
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
        // limit falls back to 3 when the server omits it.
        FamilyPayload(
            ownerId = owner.optString("id"),
            ownerName = owner.optString("name", ""),
            ownerEmail = owner.optString("email", ""),
            members = members,
            limit = data.optInt("limit", 3)
        )
    }

    suspend fun familyAdd(email: String, cookie: String): Result<Unit> = runCatching {
        // The email is trimmed before sending; success is judged by request alone.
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
            // media_path is preferred and audio_path is the fallback; when both are blank there is
            // no ad.
            val rawPath = it.optString("media_path", it.optString("audio_path", ""))
            if (rawPath.isBlank()) null else StreamAd(
                id = it.optInt("id", 0),
                title = it.optString("title", "OBG STREAM"),
                mediaType = it.optString("media_type", "audio"),
                mediaUrl = absoluteUrl(rawPath) ?: rawPath
            )
        }
        // required is forced false without a usable ad, and every_tracks is clamped to 1..20, so 0
        // becomes 1 and 50 becomes 20.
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

    // ────────── artist: top-100 live choices ──────────
    suspend fun artistTop100LiveChoices(cookie: String?): Result<Top100LiveChoices> = runCatching {
        val res = get("artist_top100_live_choices", cookie)
        if (!res.ok) error(res.error ?: "Top-100-Auswahl konnte nicht geladen werden.")
        val data = res.json ?: JSONObject()
        // A missing tracks array yields an empty list rather than an error.
        val tracksArr = data.optJSONArray("tracks")
        val tracks = mutableListOf<Top100LiveChoiceTrack>()
        if (tracksArr != null) {
            for (i in 0 until tracksArr.length()) {
                val item = tracksArr.optJSONObject(i) ?: continue
                // selected is true for the number 1 or a JSON boolean true; position is null when
                // it is missing, JSON null, zero or negative.
                tracks += Top100LiveChoiceTrack(
                    id = item.optString("id"),
                    title = item.optString("title", "Untitled"),
                    artist = item.optString("artist", "NORTHWIND RADIO"),
                    cover = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }),
                    selected = item.optInt("selected", 0) == 1 || item.optBoolean("selected", false),
                    position = if (item.isNull("position")) null else item.optInt("position", 0).takeIf { it > 0 },
                )
            }
        }
        // selected_count defaults to the number of selected rows parsed, limit is at least 1, and
        // mode defaults to offline.
        Top100LiveChoices(
            tracks = tracks,
            selectedCount = data.optInt("selected_count", tracks.count { it.selected }),
            limit = data.optInt("limit", 3).coerceAtLeast(1),
            mode = data.optString("mode", "offline"),
        )
    }

    suspend fun saveArtistTop100LiveChoices(trackIds: List<String>, cookie: String?): Result<List<String>> = runCatching {
        // Duplicates are removed keeping first order, then at most three ids are sent, e.g. [a, b,
        // a, c, d] becomes [a, b, c].
        val unique = trackIds.distinct().take(3)
        val ids = JSONArray().apply { unique.forEach { put(it) } }
        val res = post("artist_top100_live_choices_save", JSONObject().put("track_ids", ids), cookie)
        if (!res.ok) error(res.error ?: "Top-100-Auswahl konnte nicht gespeichert werden.")
        // The result is the server's echo of what it saved, with blank entries dropped; a missing
        // array gives an empty list, not an error.
        val savedArr = res.json?.optJSONArray("track_ids")
        val saved = mutableListOf<String>()
        if (savedArr != null) {
            for (i in 0 until savedArr.length()) savedArr.optString(i).takeIf { it.isNotBlank() }?.let(saved::add)
        }
        saved
    }

    // ────────── top-100 chart ──────────
    suspend fun top100(cookie: String? = null): Result<Top100Payload> = runCatching {
        val res = get("top100", cookie)
        if (!res.ok || res.json?.opt("ok") != true) error(res.error ?: "AI Top 100 konnten nicht bestätigt werden.")
        val data = res.json ?: error("Chartantwort fehlt.")
        val chartArr = data.optJSONArray("chart") ?: error("Chartliste fehlt in der Antwort.")
        val entries = mutableListOf<ChartEntry>()
        for (i in 0 until chartArr.length()) {
            val item = chartArr.optJSONObject(i) ?: continue
            // Rows need both a non-blank entry_id and a non-blank track_id.
            val entryId = item.optString("entry_id"); if (entryId.isBlank()) continue
            val trackId = item.optString("track_id"); if (trackId.isBlank()) continue
            // position falls back to the array index plus one, counted over all rows including
            // skipped ones; hi_res_mastered accepts 1 or "1".
            entries += ChartEntry(
                entryId = entryId,
                trackId = trackId,
                position = item.optInt("position", i + 1),
                title = item.optString("title", "Untitled"),
                artist = item.optString("artist", "NORTHWIND RADIO"),
                cover = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }),
                audio = absoluteUrl(item.optString("audio").takeIf { it.isNotBlank() }),
                hiRes = item.optInt("hi_res_mastered", 0) == 1 || item.optString("hi_res_mastered") == "1",
                votes = item.optInt("votes", 0),
                movementState = item.optString("movement_state", "same"),
            )
        }
        // mode comes from the nested settings object, defaulting to offline; rows are deduplicated
        // by entry_id, so one track may still appear in several entries.
        Top100Payload(
            released = data.optBoolean("released", false),
            mode = data.optJSONObject("settings")?.optString("top100_mode", "offline") ?: "offline",
            rows = entries.distinctBy { it.entryId },
        )
    }

    suspend fun library(
        cookie: String,
    ): Result<ServerLibrary> = runCatching {
        val response = get("library", cookie)
        if (!response.ok || response.json?.opt("ok") != true) {
            throw IllegalStateException(response.error ?: "Library konnte nicht geladen werden.")
        }
        // Both arrays must be present; an empty array is accepted but a missing one fails the
        // whole load.
        val likesField = response.json?.optJSONArray("likes")
            ?: throw IllegalStateException("Like-Liste fehlt in der Antwort.")
        val historyField = response.json?.optJSONArray("history")
            ?: throw IllegalStateException("Hörverlauf fehlt in der Antwort.")
        // Likes become a set, so duplicates collapse and order is not kept.
        val liked = buildSet {
            for (index in 0 until likesField.length()) {
                val id = likesField.optString(index).trim()
                if (id.isNotBlank()) add(id)
            }
        }
        // Keep only the 30 most recent distinct history entries.
        val history = buildList {
            // Blank ids are dropped before distinct and take, so the 30 are counted among
            // non-blank ids in the order the server sent them.
            for (index in 0 until historyField.length()) {
                val id = historyField.optString(index).trim()
                if (id.isNotBlank()) add(id)
            }
        }.distinct().take(30)
        ServerLibrary(likes = liked, history = history)
    }

    suspend fun likeToggle(
        trackId: String,
        cookie: String,
    ): Result<Boolean> = runCatching {
        val body = JSONObject()
            .put("track_id", trackId)
        val response = post("like_toggle", body, cookie)
        val json = response.json
        // The new state must come back as a JSON boolean liked; a string, a missing value or a
        // failed request throws and no state is returned.
        if (!response.ok || json == null || json.opt("ok") != true || json.opt("liked") !is Boolean) {
            throw IllegalStateException(
                response.error
                    ?: "Like-Status wurde nicht bestätigt. Bitte aktualisieren.",
            )
        }
        // getBoolean cannot fail here because the check above proved liked is a boolean.
        json.getBoolean("liked")
    }

    suspend fun stream(
        trackId: String,
        cookie: String,
    ): Result<Unit> = runCatching {
        val body = JSONObject()
            .put("track_id", trackId)
        // Success is judged by request alone; the body is not read.
        val response = post("stream", body, cookie)
        if (!response.ok) {
            throw IllegalStateException(
                response.error
                    ?: "Stream konnte nicht registriert werden.",
            )
        }
    }
    suspend fun playlists(cookie: String): Result<List<PlaylistSummary>> = runCatching {
        val response = get("playlists", cookie)
        if (!response.ok || response.json?.opt("ok") != true) {
            throw IllegalStateException(response.error ?: "Playlists konnten nicht geladen werden.")
        }
        val array = response.json?.optJSONArray("playlists")
            ?: throw IllegalStateException("Playlist-Liste fehlt in der Antwort.")
        buildList {
            for (index in 0 until array.length()) {
                // Rows without an id are skipped and duplicate ids keep their first row;
                // track_count is taken as sent, without a lower bound.
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                add(
                    PlaylistSummary(
                        id = id,
                        name = item.optString("name", "Playlist"),
                        trackCount = item.optInt("track_count", 0),
                        cover = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }),
                    ),
                )
            }
        }.distinctBy { it.id }
    }

    suspend fun playlist(id: String, cookie: String?): Result<PlaylistDetail> = runCatching {
        // The id travels as a query parameter; the reply's playlist.id must match it exactly,
        // otherwise the response is rejected as belonging to another list.
        val response = request("playlist_get", "GET", null, cookie, mapOf("id" to id))
        if (!response.ok || response.json?.opt("ok") != true) {
            throw IllegalStateException(response.error ?: "Playlist konnte nicht geladen werden.")
        }
        val json = response.json ?: throw IllegalStateException("Playlist-Kopf fehlt in der Antwort.")
        val playlist = json.optJSONObject("playlist") ?: throw IllegalStateException("Playlist-Kopf fehlt in der Antwort.")
        if (playlist.optString("id") != id) throw IllegalStateException("Die Playlist-Antwort gehört nicht zur gewählten Liste.")
        val array = json.optJSONArray("tracks") ?: throw IllegalStateException("Playlist-Titel fehlen in der Antwort.")
        val tracks = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Track rows without an id are skipped, and duplicates by id are removed when the
                // detail is built.
                if (item.optString("id").isBlank()) continue
                add(
                    Track(
                        id = item.optString("id"),
                        title = item.optString("title", "Untitled"),
                        artist = item.optString("artist", "OBG STREAM"),
                        genre = item.optString("genre", "AI Music"),
                        cover = absoluteUrl(item.optString("cover").takeIf { it.isNotBlank() }),
                        audio = absoluteUrl(item.optString("audio").takeIf { it.isNotBlank() }),
                        hiRes = item.optInt("hi_res_mastered", 0) == 1 || item.optString("hi_res_mastered") == "1",
                        streamCount = item.optInt("stream_count", 0),
                        production = item.optString("production", ""),
                        label = item.optString("label_name", ""),
                        ownerId = item.optString("owner_id", ""),
                        releaseDate = item.optString("release_date", "")
                    )
                )
            }
        }
        PlaylistDetail(
            id = playlist.optString("id", id),
            name = playlist.optString("name", "Playlist"),
            tracks = tracks.distinctBy { it.id }
        )
    }

    suspend fun createPlaylist(name: String, cookie: String?): Result<PlaylistSummary> = runCatching {
        // The trimmed name is sent and also used if the reply omits name; the returned summary has
        // no cover.
        val response = post("playlist_create", JSONObject().put("name", name.trim()), cookie)
        if (!response.ok || response.json?.opt("ok") != true) {
            throw IllegalStateException(response.error ?: "Playlist wurde nicht bestätigt. Bitte Bestand vor einem erneuten Versuch prüfen.")
        }
        val value = response.json?.optJSONObject("playlist") ?: throw IllegalStateException("Erstellte Playlist wurde nicht bestätigt.")
        // ifBlank runs its lambda only for a blank id, so the throw fires only when the confirmed
        // id is missing or empty.
        PlaylistSummary(value.optString("id").ifBlank { throw IllegalStateException("Playlist-ID fehlt in der Bestätigung.") }, value.optString("name", name.trim()), value.optInt("track_count", 0), null)
    }

    suspend fun createCarPlaylist(cookie: String?): Result<PlaylistSummary> = runCatching {
        // The session check supplies the CSRF token required by the create request.
        val security = get("security", cookie)
        // Two requests run in order: security must succeed and return a non-blank csrf before
        // playlist_create is sent with that token.
        if (!security.ok) throw IllegalStateException(security.error ?: "Sitzung konnte nicht geprüft werden.")
        val csrf = security.json?.optString("csrf").orEmpty()
        if (csrf.isBlank()) throw IllegalStateException("Sitzungstoken fehlt. Bitte erneut anmelden.")
        // The name is fixed; request is called directly because post takes no extra headers.
        val payload = JSONObject().put("name", "OBG Auto-Songs").toString()
        val response = request("playlist_create", "POST", payload, cookie, headers = mapOf("X-OBG-CSRF" to csrf))
        if (!response.ok || response.json?.opt("ok") != true) throw IllegalStateException(response.error ?: "Auto-Playlist wurde nicht bestätigt. Vor erneutem Versuch Bestand prüfen.")
        val value = response.json?.optJSONObject("playlist") ?: throw IllegalStateException("Playlist-Bestätigung fehlt.")
        // track_count is set to 0 without reading the reply.
        PlaylistSummary(value.optString("id").ifBlank { throw IllegalStateException("Playlist-ID fehlt.") }, value.optString("name", "OBG Auto-Songs"), 0, null)
    }

    suspend fun addToPlaylist(playlistId: String, trackId: String, cookie: String?): Result<Unit> = runCatching {
        // The add call needs a fresh CSRF token from the session check.
        val security = get("security", cookie)
        // check throws IllegalStateException, which runCatching turns into a failed Result; a
        // missing csrf field or JSON body reads as empty and fails the next check.
        check(security.ok) { security.error ?: "Sitzung konnte nicht gepr\u00fcft werden." }
        val csrf = security.json?.optString("csrf") ?: ""
        check(!csrf.isBlank()) { "Sitzungstoken fehlt. Bitte erneut anmelden." }
        val body = JSONObject().put("playlist_id", playlistId).put("track_id", trackId).toString()
        // The body is serialised here because request takes a string; the token fetched just above
        // goes in X-OBG-CSRF.
        val res = request("playlist_add", "POST", body, cookie, headers = mapOf("X-OBG-CSRF" to csrf))
        check(res.ok && res.json?.opt("ok") == true) {
            res.error ?: "Hinzuf\u00fcgen wurde nicht best\u00e4tigt. Bitte Playlist aktualisieren."
        }
    }

    suspend fun deletePlaylist(playlistId: String, cookie: String?): Result<Unit> = runCatching {
        // Needs request success and a literal boolean ok=true.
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
            // With no usable id, a null or blank name fails before any request is sent.
            check(!artistName.isNullOrBlank()) { "Artist konnte nicht bestimmt werden." }
            mapOf("name" to artistName)
        }
        val res = request("artist", "GET", null, cookie, query)
        check(res.ok) { res.error ?: "Artist-Profil konnte nicht geladen werden." }
        // A missing artist object falls back to an empty one, so every profile field takes its
        // default.
        val artist = res.json?.optJSONObject("artist") ?: JSONObject()
        // artistName tries artist_name, then account_name, then the name passed in, then "Artist";
        // userId falls back to the passed id or an empty string.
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
                    // Track rows are kept even with a blank id, and a missing artist or owner
                    // defaults to the profile's name or user id.
                    val item = arr.optJSONObject(i) ?: continue
                    val cover = item.optString("cover").let { if (it.isBlank()) null else it }
                    val audio = item.optString("audio").let { if (it.isBlank()) null else it }
                    // hi_res_mastered may arrive as number or string.
                    val hiRes = item.optInt("hi_res_mastered", 0) == 1 || item.optString("hi_res_mastered") == "1"
                    // Arguments are positional, so they depend on Track's parameter order.
                    add(
                        Track(
                            item.optString("id"),
                            item.optString("title", "Untitled"),
                            item.optString("artist", profile.artistName),
                            item.optString("genre", "AI Music"),
                            absoluteUrl(cover),
                            absoluteUrl(audio),
                            hiRes,
                            item.optInt("stream_count", 0),
                            item.optString("production", ""),
                            item.optString("label_name", ""),
                            item.optString("owner_id", profile.userId),
                            item.optString("release_date", "")
                        )
                    )
                }
            }
        }
        // Followers are read from the top level both for the profile and for the payload;
        // following defaults to false.
        ArtistPagePayload(
            profile,
            ReleaseOrder.newestFirst(tracks),
            res.json?.optInt("followers", 0) ?: 0,
            res.json?.optBoolean("following", false) ?: false
        )
    }

    suspend fun followArtistToggle(artistId: String, cookie: String?): Result<Pair<Boolean, Int>> = runCatching {
        val response = post("follow_toggle", JSONObject().put("artist_id", artistId), cookie)
        if (!response.ok) error(response.error ?: "Folgen konnte nicht geändert werden.")
        // Returns the server's new following flag and follower count; missing values read as false
        // and 0.
        Pair(response.json?.optBoolean("following", false) ?: false, response.json?.optInt("followers", 0) ?: 0)
    }

    /**
     * Same mapping as the profile in artistPage, but the name fallback stops at "Artist" and
     * userId falls back to the requested id.
     */
    suspend fun artistProfile(userId: String, cookie: String?): Result<ArtistProfile> = runCatching {
        val response = request("artist", "GET", null, cookie, mapOf("id" to userId))
        if (!response.ok) error(response.error ?: "Artist-Profil konnte nicht geladen werden.")
        val artist = response.json?.optJSONObject("artist") ?: JSONObject()
        ArtistProfile(
            userId = artist.optString("user_id", userId),
            artistName = artist.optString("artist_name", artist.optString("account_name", "Artist")),
            bio = artist.optString("bio", ""),
            avatar = absoluteUrl(artist.optString("avatar").takeIf { it.isNotBlank() }),
            banner = absoluteUrl(artist.optString("banner").takeIf { it.isNotBlank() }),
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
            followers = response.json?.optInt("followers", 0) ?: 0
        )
    }

    suspend fun saveArtistProfile(profile: ArtistProfile, cookie: String?): Result<Unit> = runCatching {
        // Only the text fields are sent; avatar, banner, verified and followers in the profile are
        // not part of the save.
        val response = post("artist_profile_save", JSONObject()
            .put("artist_name", profile.artistName)
            .put("bio", profile.bio)
            .put("location", profile.location)
            .put("website", profile.website)
            .put("instagram", profile.instagram)
            .put("tiktok", profile.tiktok)
            .put("youtube", profile.youtube)
            .put("facebook", profile.facebook)
            .put("x_url", profile.xUrl)
            .put("soundcloud", profile.soundcloud)
            .put("spotify", profile.spotify)
            .put("apple_music", profile.appleMusic), cookie)
        if (!response.ok) error(response.error ?: "Artist-Profil konnte nicht gespeichert werden.")
    }

    /**
     * Not wrapped in runCatching: error throws IllegalStateException straight to the caller, and
     * network failures surface the same way through the ApiResult error text.
     */
    suspend fun updateAccountEmail(email: String, currentPassword: String, cookie: String?) {
        val response = post("account_settings_update", JSONObject()
            .put("mode", "email")
            .put("email", email.trim())
            .put("current_password", currentPassword), cookie)
        if (!response.ok) error(response.error ?: "E-Mail konnte nicht geändert werden.")
    }

    /**
     * Shares the account_settings_update action with the email update, told apart by mode;
     * failures are thrown, not returned.
     */
    suspend fun updateAccountPassword(currentPassword: String, newPassword: String, cookie: String?) {
        val response = post("account_settings_update", JSONObject()
            .put("mode", "password")
            .put("current_password", currentPassword)
            .put("new_password", newPassword), cookie)
        if (!response.ok) error(response.error ?: "Passwort konnte nicht geändert werden.")
    }

    suspend fun adminUsers(cookie: String): Result<List<AdminUser>> = runCatching {
        val result = get("admin_users", cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Nutzerübersicht konnte nicht geladen werden.")
        val rows = result.json?.optJSONArray("users")
        buildList {
            // A missing users array yields an empty list; artist_approved is true only for 1, and
            // role and plan default to listener and free.
            for (index in 0 until (rows?.length() ?: 0)) {
                val row = rows?.optJSONObject(index) ?: continue
                add(AdminUser(row.optString("id"), row.optString("name", ""), row.optString("email", ""), row.optString("role", "listener"), row.optString("plan", "free"), row.optInt("artist_approved", 0) == 1))
            }
        }
    }

    suspend fun myStats(cookie: String): Result<ArtistStats> = runCatching {
        val result = get("my_stats", cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Artist-Statistik konnte nicht geladen werden.")
        val json = result.json ?: JSONObject()
        val perTrack = json.optJSONObject("per_track")
        ArtistStats(
            releaseCount = json.optInt("release_count", 0),
            streamCount = json.optInt("stream_count", 0),
            perTrack = buildMap {
                if (perTrack != null) {
                    // Each key of per_track maps to its integer; non-numeric values become 0, and
                    // a missing object gives an empty map.
                    val names = perTrack.keys()
                    while (names.hasNext()) {
                        val key = names.next()
                        put(key, perTrack.optInt(key, 0))
                    }
                }
            }
        )
    }

    suspend fun updateReleaseMetadata(
        id: String,
        title: String,
        artist: String,
        genre: String,
        production: String,
        label: String,
        cookie: String
    ): Result<Unit> = runCatching {
        // All fields are sent as given, with no trimming; success is judged by request alone.
        val result = post("release_update", JSONObject()
            .put("id", id)
            .put("title", title)
            .put("artist", artist)
            .put("genre", genre)
            .put("production", production)
            .put("label", label), cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Release konnte nicht aktualisiert werden.")
    }

    private fun absoluteUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        return if (path.startsWith("https://") || path.startsWith("http://")) path else AppConfig.BASE_URL.trimEnd('/') + "/" + path.trimStart('/')
    }

    /**
     * Runs the blocking HttpURLConnection work on Dispatchers.IO and returns ordinary exceptions
     * as an ApiResult with ok=false instead of throwing them.
     */
    private suspend fun request(
        action: String,
        method: String,
        body: String?,
        cookie: String?,
        params: Map<String, String> = emptyMap(),
        endpoint: String = apiUrl,
        headers: Map<String, String> = emptyMap()
    ): ApiResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // action is always the first parameter; keys and values are form-encoded as UTF-8, so
            // spaces become + and & becomes %26.
            val query = buildString {
                append("action=").append(URLEncoder.encode(action, "UTF-8"))
                params.forEach { (k, v) -> append("&").append(URLEncoder.encode(k, "UTF-8")).append("=").append(URLEncoder.encode(v, "UTF-8")) }
            }
            // With an empty action, the query, including any params, is not appended and the
            // endpoint is used as is.
            val target = if (action.isEmpty()) endpoint else "$endpoint?$query"
            val url = URL(target)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Redirects are not followed, so a 3xx status falls outside 200..299 and is
                // reported as failed.
                instanceFollowRedirects = false
                // 12 s to connect and 15 s to read; a timeout throws and becomes a failed
                // ApiResult below.
                connectTimeout = 12000
                readTimeout = 15000
                userAgent?.takeIf { it.isNotBlank() }?.let { setRequestProperty("User-Agent", it) }
                setRequestProperty("Accept", "application/json")
                // Content-Type is set on GET too; caller headers are applied after these and can
                // override them.
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                doInput = true
                if (method == "POST") doOutput = true
            }
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null; then content is empty
            // and json is null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val content = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)) }?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(content) }.getOrNull()
            // Only one Set-Cookie value comes back even when the server sends several.
            val newCookie = connection.getHeaderField("Set-Cookie")
            val httpOk = code in 200..299
            // Without a parsable JSON body the API result never counts as successful.
            val apiOk = json != null && json.optBoolean("ok", httpOk)
            val rejected = !apiOk || !httpOk
            // error is set whenever the result is rejected, using the body's error text if
            // non-blank, else e.g. "Serverfehler HTTP 500"; a 200 with a non-JSON body reads
            // "Serverfehler HTTP 200".
            ApiResult(ok = apiOk && httpOk, json = json, error = if (rejected) json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Serverfehler HTTP $code" else null, cookie = newCookie, statusCode = code)
        } catch (exception: Exception) {
            // Exceptions such as timeouts and malformed URLs become ok=false with the exception
            // message; no status code or cookie is passed.
            ApiResult(ok = false, error = exception.message ?: "Verbindungsfehler")
        } catch (throwable: Throwable) {
            // Throwables that are not Exceptions are rethrown after disconnecting, since the also
            // block below is skipped when this catch throws.
            connection?.disconnect()
            throw throwable
        }.also { connection?.disconnect() }
    }
}
