package com.telmetec.app

import android.content.Intent
import android.net.Uri
import java.net.URI

object SharedSongLinks {
    private val idPattern = Regex("[A-Za-z0-9_-]{1,128}")
    private val referencePattern = Regex("[0-9a-z]{13}")
    private val slugPattern = Regex("[a-z0-9-]{1,180}")
    private val artistPattern = Regex("[a-z0-9-]{0,180}")

    fun fromIntent(intent: Intent): SharedSongLink? = runCatching {
        when (intent.action) {
            Intent.ACTION_SEND -> {
                if (intent.type != "text/plain") return@runCatching null
                val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                    ?.takeIf { it.length <= 8192 } ?: return@runCatching null
                val candidates = Regex("https://[^\\s<>]+", RegexOption.IGNORE_CASE)
                    .findAll(text).map { it.value }.toList()
                candidates.singleOrNull()?.let(::parse)
            }
            Intent.ACTION_VIEW -> parse(intent.dataString ?: return@runCatching null)
            else -> null
        }
    }.getOrNull()

    fun parse(raw: String): SharedSongLink? = runCatching {
        // Control characters and backslashes are refused before URI parsing, so both URI and Uri
        // read the same characters.
        if (raw.length > 8192 || raw.any(Char::isISOControl) || raw.contains('\\')) return@runCatching null
        val uri = URI(raw.trim())
        if (!uri.scheme.equals("https", true)) return@runCatching null
        // The site and the media host may be one host, so each host's paths are checked on their own.
        val media = URI(AppConfig.MEDIA_URL)
        val allowedPath =
            (uri.host.equals(AppConfig.SITE_HOST, true) || uri.host.equals("www.${AppConfig.SITE_HOST}", true)) &&
                uri.path in listOf("/", "/index.html", "/song-share-v413.php") ||
            uri.host.equals(media.host, true) &&
                uri.path in listOf("/stream/", "/stream/index.html", "/stream/song-share-v413.php")
        // URI.port is -1 when the link names no port, and that is the value checked against
        // SITE_PORTS for plain links.
        if (!allowedPath || uri.rawUserInfo != null || uri.port !in AppConfig.SITE_PORTS) return@runCatching null

        val encoded = Uri.parse(raw.trim())
        // A repeated parameter throws, which makes the whole parse return null; an empty value
        // counts as absent.
        fun one(source: Uri, name: String): String? = source.getQueryParameters(name).also {
            require(it.size <= 1)
        }.singleOrNull()?.takeIf(String::isNotEmpty)
        // Two aliases that are both present must be equal or the parse fails; otherwise whichever
        // one is present is used.
        fun agree(a: String?, b: String?): String? = when {
            a != null && b != null -> a.also { require(a == b) }
            else -> a ?: b
        }
        var slug: String? = null
        var artist: String? = null
        var ref: String? = null
        val fragment = encoded.fragment?.takeIf(String::isNotEmpty)
        // The song path and its query may also be carried inside the fragment.
        if (fragment != null) {
            // The fragment form is only accepted on the index paths and must start with '/';
            // "#/my-song?ref=abc" yields slug "my-song".
            require(!uri.path.endsWith("/song-share-v413.php") && fragment.startsWith('/'))
            slug = fragment.substringBefore('?').removePrefix("/")
            // A fixed https base is prefixed so Uri can split the fragment's query; its host is
            // never read, and without '?' the query is empty.
            val query = Uri.parse("https://stream-site.example/?${fragment.substringAfter('?', "")}")
            ref = agree(one(query, "ref"), one(query, "obg_ref"))
            artist = one(query, "artist")
        }
        // "song" and "track" are aliases and must also agree with any slug from the fragment; no
        // slug at all gives null.
        slug = agree(agree(one(encoded, "song"), one(encoded, "track")), slug) ?: return@runCatching null
        // Artist is optional and defaults to "", which artistPattern accepts because its length
        // range starts at 0.
        artist = agree(one(encoded, "artist"), artist) ?: ""
        val id = one(encoded, "ref")
        ref = agree(agree(one(encoded, "obg_ref"), one(encoded, "obgref")), ref)
        require(slug.matches(slugPattern) && artist.matches(artistPattern))
        require(id == null || id.matches(idPattern))
        require(ref == null || ref.matches(referencePattern))
        require(id != null || ref != null)
        // At least one of id and ref is required, and if both are given, ref must equal
        // PublicLinks.songRef(id).
        require(id == null || ref == null || PublicLinks.songRef(id) == ref)
        SharedSongLink(id, ref, slug, artist)
    }.getOrNull()
}
