/*
 * Decides which accounts may prepare clips, and checks a probed clip against local limits.
 * evaluate runs every check independently, so all problems show up together. Only blocking issues
 * deny acceptance, and advice never does.
 */
package com.telmetec.app

import java.util.Locale
import kotlin.math.abs

object OBGClipPreparationPolicy {
    const val MAX_BYTES: Long = 250_000_000L
    const val MAX_DURATION_MS: Long = 60_000L

    /**
     * This needs a logged-in non-guest account. The role is compared case-insensitively, artists
     * also need approval, and a null role is refused.
     */
    fun mayPrepare(role: String?, approved: Boolean, loggedIn: Boolean, guest: Boolean): Boolean =
        loggedIn && !guest && when (role?.lowercase(Locale.ROOT)) {
            "admin", "administrator" -> true
            "artist" -> approved
            else -> false
        }

    fun evaluate(clip: OBGClipProbe): OBGClipPreflight {
        val errors = mutableListOf<String>()
        val advice = mutableListOf<String>()
        if (clip.mimeType?.lowercase(Locale.ROOT) != "video/mp4") {
            errors += "Bitte eine MP4-Videodatei auswählen (video/mp4)."
        }
        val bytes = clip.bytes
        when {
            // A size of zero is treated the same as an unknown size.
            bytes == null || bytes == 0L -> errors += "Die Dateigröße konnte nicht sicher ermittelt werden."
            bytes < 0L -> errors += "Ungültige Dateigröße."
            bytes > MAX_BYTES -> errors += "Das Video ist größer als 250 MB."
        }
        val duration = clip.durationMs
        when {
            duration == null || duration == 0L -> errors += "Die Videolänge konnte nicht sicher ermittelt werden."
            duration < 0L -> errors += "Ungültige Videolänge."
            duration > MAX_DURATION_MS -> errors += "Der Clip darf höchstens 60 Sekunden lang sein."
        }
        val width = clip.displayWidth
        val height = clip.displayHeight
        if (width == null || height == null || width <= 0 || height <= 0) {
            errors += "Die Videoauflösung konnte nicht geprüft werden."
        } else {
            // A square video counts as not portrait, so 1080×1080 blocks.
            if (height <= width) {
                errors += "OBG CLIPS benötigt ein Video im Hochformat."
            } else {
                // 0.5625 is 9/16. For example, 720×1440 gives 0.5, which is 0.0625 off, so it only
                // adds advice.
                val ratio = width.toDouble() / height
                if (abs(ratio - 0.5625) > 0.045) advice += "Empfohlen ist 9:16 (zum Beispiel 1080 × 1920 Pixel)."
            }
        }
        // This is always added, so advice is never empty.
        advice += "Dies ist nur eine lokale Prüfung. Beim Hochladen gelten die aktuellen Serverregeln."
        return OBGClipPreflight(
            acceptedForWebSubmission = errors.isEmpty(),
            blockingIssues = errors,
            advice = advice,
        )
    }
}
