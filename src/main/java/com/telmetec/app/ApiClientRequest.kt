package com.telmetec.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.request(action: String, endpoint: String, body: String?, params: Map<String, String>, method: String, cookie: String?, headers: Map<String, String>): ApiResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val query = buildString {
                append("action=").append(URLEncoder.encode(action, "UTF-8"))
                params.forEach { (k, v) -> append("&").append(URLEncoder.encode(k, "UTF-8")).append("=").append(URLEncoder.encode(v, "UTF-8")) }
            }
            // An empty action sends the endpoint unchanged, and params are then not appended.
            val target = if (action.isEmpty()) endpoint else "$endpoint?$query"
            val url = URL(target)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // A 3xx response is reported as a failure instead of being followed.
                instanceFollowRedirects = false
                connectTimeout = 12000
                readTimeout = 15000
                userAgent?.takeIf { it.isNotBlank() }?.let { setRequestProperty("User-Agent", it) }
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
                // Custom headers are set last, so they override Accept, Content-Type, Cookie and
                // User-Agent.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                doInput = true
                if (method == "POST") doOutput = true
            }
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // A missing stream yields an empty body, which then fails JSON parsing.
            val content = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)) }?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(content) }.getOrNull()
            val newCookie = connection.getHeaderField("Set-Cookie")
            val httpOk = code in 200..299
            // Without a parsable JSON body the API result never counts as successful.
            val apiOk = json != null && json.optBoolean("ok", httpOk)
            // The body's "ok" flag defaults to the HTTP outcome, and both must hold.
            val rejected = !apiOk || !httpOk
            // Error text comes from the body's "error" field, else from the status code.
            ApiResult(ok = apiOk && httpOk, json = json, error = if (rejected) json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Serverfehler HTTP $code" else null, cookie = newCookie, statusCode = code)
        } catch (exception: Exception) {
            ApiResult(ok = false, error = exception.message ?: "Verbindungsfehler")
        } catch (throwable: Throwable) {
            // The trailing also is skipped on rethrow, so disconnect here.
            connection?.disconnect()
            throw throwable
        }.also { connection?.disconnect() }
    }
