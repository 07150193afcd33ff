/*
 * Builds share links for tracks, checks user-typed web addresses, and hands either one to the
 * system as a share, clipboard or view action. song does the main work: it checks the track, slugs
 * the title and artist, and builds a canonical query on the base URL. It then wraps that canonical
 * path and query inside a share-page URL, together with a hash reference and a preview version.
 * shareIntent, share and copy all start from song, and openWebsite starts from website. Both
 * launching paths go through launch, which turns a missing handler or a permission error into
 * false.
 */
package com.telmetec.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import java.net.URI
import java.text.Normalizer
import java.util.Locale

object PublicLinks {
    /**
     * BASE always ends in exactly one slash, however many the config value has, so page names can
     * be appended directly.
     */
    private val BASE = AppConfig.BASE_URL.trimEnd('/') + "/"
    /**
     * Used with matches, so the whole id must be 1 to 128 letters, digits, underscores or hyphens.
     */
    private val publicId = Regex("""[A-Za-z0-9_-]{1,128}""")

    /**
     * Example: "Café & Bar" is lowercased, and NFD splits é into e plus a combining accent, which
     * is removed. The & becomes " and ", and runs of other characters become single hyphens,
     * giving "cafe-and-bar". Text with no Latin letters or digits slugs to an empty string.
     */
    private fun slug(value: String): String =
        Normalizer.normalize(value.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("[\\u0300-\\u036f]"), "")
            .replace("&", " and ")
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')

    // 64-bit FNV-1a over the UTF-8 bytes of the id, base 36.
    internal fun songRef(id: String): String {
        var hash = -0x340d631b7bdddcdbL
        id.encodeToByteArray().forEach { byte ->
            hash = hash xor (byte.toLong() and 0xff)
            // Long multiplication wraps on overflow, and the hash relies on that wrapping.
            hash *= 1099511628211L
        }
        // toULong reads the wrapped signed value as unsigned, and the largest 64-bit value needs
        // 13 base-36 digits, so the padding makes the ref a fixed width.
        return hash.toULong().toString(36).padStart(13, '0')
    }

    // 32-bit FNV-1a over the JSON of the public track fields.
    private fun previewVersion(track: Track): String {
        var hash = 0x811c9dc5u
        // This hashes the UTF-16 char codes of the JSON text, not its bytes, so any change to the
        // id, title, artist or cover changes the version.
        JSONArray(
            listOf(track.id, track.title, track.artist, track.cover.orEmpty())
        ).toString().forEach { character ->
            hash = (hash xor character.code.toUInt()) * 16777619u
        }
        return "413-${hash.toString(16).padStart(8, '0')}"
    }

    fun song(track: Track): String? {
        if (
            !publicId.matches(track.id) ||
            track.title.isBlank() ||
            track.artist.isBlank()
        ) return null

        // A title that slugs to nothing falls back to "track", but the artist slug may stay empty.
        val songSlug = slug(track.title).ifBlank { "track" }
        val artistSlug = slug(track.artist)
        // A title or artist slug longer than 180 characters refuses the whole link.
        if (songSlug.length > 180 || artistSlug.length > 180) return null

        val canonical = Uri.parse(BASE).buildUpon()
            .appendQueryParameter("song", songSlug)
            .appendQueryParameter("artist", artistSlug)
            .appendQueryParameter("obg_ref", songRef(track.id))
            .build()
        // The "open" value carries the canonical path and query, which are already encoded, and
        // appendQueryParameter encodes them a second time.
        return Uri.parse("${BASE}song-share-v413.php")
            .buildUpon()
            .appendQueryParameter("ref", track.id)
            .appendQueryParameter("song", songSlug)
            .apply { if (artistSlug.isNotBlank()) appendQueryParameter("artist", artistSlug) }
            .appendQueryParameter("v", previewVersion(track))
            .appendQueryParameter("open", "${canonical.encodedPath.orEmpty()}?${canonical.encodedQuery.orEmpty()}")
            .build()
            .toString()
    }

    fun shareIntent(track: Track): Intent? {
        val url = song(track) ?: return null
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            // The chooser title is capped at 200 characters.
            putExtra(Intent.EXTRA_TITLE, track.title.take(200))
        }.let { Intent.createChooser(it, "Song teilen") }
    }

    fun share(context: Context, track: Track): Boolean {
        val intent = shareIntent(track) ?: return false
        return launch(context, intent)
    }

    fun copy(context: Context, track: Track): Boolean {
        val url = song(track) ?: return false
        // as? yields null if the service is missing or of another type, so copy returns false
        // instead of throwing.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        return try {
            clipboard.setPrimaryClip(ClipData.newPlainText("Music Stream Songlink", url))
            true
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * runCatching turns a URISyntaxException into null, and the early returns leave website
     * directly.
     */
    fun website(raw: String): Uri? = runCatching {
        val candidate = raw.trim()
        if (candidate.isEmpty() || candidate.length > 4096) return null
        // Control characters and backslashes are rejected before the string is parsed.
        if (candidate.any(Character::isISOControl) || candidate.contains('\\')) return null
        val uri = URI(candidate)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme !in setOf("http", "https")) return null
        // A host is required, and any user-info part such as "name@" before the host is rejected.
        if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) return null
        // A port of -1 means no port was given.
        if (uri.port !in -1..65535) return null
        // toASCIIString percent-encodes non-ASCII characters, and normalizeScheme lowercases the
        // scheme.
        Uri.parse(uri.toASCIIString()).normalizeScheme()
    }.getOrNull()

    fun openWebsite(context: Context, raw: String): Boolean {
        val target = website(raw) ?: return false
        val intent = Intent(Intent.ACTION_VIEW, target).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        return launch(context, intent)
    }

    private fun launch(context: Context, intent: Intent): Boolean {
        // A non-Activity context needs NEW_TASK to start an activity, and this flag is added to
        // the caller's intent object.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}
