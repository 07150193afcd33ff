package com.telmetec.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(
    private val apiUrl: String = BuildConfig.API_URL,
    private val client: OkHttpClient = OkHttpClient()
) {
    suspend fun adminUsers(cookie: String): Result<List<AdminUser>> = runCatching {
        val result = get("admin_users", cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Nutzerübersicht konnte nicht geladen werden.")
        val rows = result.json?.optJSONArray("users")
        buildList {
            for (index in 0 until (rows?.length() ?: 0)) {
                val row = rows?.optJSONObject(index) ?: continue
                add(AdminUser(row.optString(""), row.optString("name", ""), row.optString("email", ""), row.optString("role", "listener"), row.optString("plan", "free"), row.optInt("artist_approved", 0) == 1))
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
        val result = post("release_update", JSONObject()
            .put("", id)
            .put("title", title)
            .put("artist", artist)
            .put("genre", genre)
            .put("production", production)
            .put("label", label), cookie)
        if (!result.ok) throw IllegalStateException(result.error ?: "Release konnte nicht aktualisiert werden.")
    }

    private fun absoluteUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        return if (path.startsWith("https://") || path.startsWith("http://")) path else "https://stream-app.example/".trimEnd('/') + "/" + path.trimStart('/')
    }

    private suspend fun request(
        action: String,
        method: String,
        body: String?,
        cookie: String?,
        params: Map<String, String> = emptyMap(),
        endpoint: String = apiUrl,
        headers: Map<String, String> = emptyMap()
    ): ApiResult = withContext(Dispatchers.IO) {
        val base = endpoint.toHttpUrl()
        val url = base.newBuilder().addQueryParameter("", action).apply {
            params.forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        val requestBuilder = Request.Builder().url(url)
            .header("X-Requested-With", "fetch")
            .header("X-Obg-Android", BuildConfig.VERSION_NAME)
        headers.forEach { (key, value) -> requestBuilder.header(key, value) }
        if (!cookie.isNullOrBlank()) requestBuilder.header("Cookie", cookie)
        when (method) {
            "POST" -> {
                requestBuilder.post((body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            "PUT" -> {
                requestBuilder.put((body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            "DELETE" -> {
                requestBuilder.delete((body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            else -> {}
        }
        client.newCall(requestBuilder.build()).execute().use { response ->
            val rawText = response.body?.string().orEmpty()
            val sessionCookie = response.headers("Set-Cookie")
                .map { it.substringBefore(";") }
                .firstOrNull { it.startsWith("PHPSESSID=") }
            val json = runCatching { if (rawText.isBlank()) null else JSONObject(rawText) }.getOrNull()
            ApiResult(response.code, response.isSuccessful && (json?.optBoolean("", json?.optBoolean("ok", response.isSuccessful) ?: response.isSuccessful) == true), json, sessionCookie, json?.optString("error"), rawText)
        }
    }
}
