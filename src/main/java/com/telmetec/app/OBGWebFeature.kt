/*
 * Lists the app's web-backed features, each with a German title, description, glyph, access flags
 * and an optional page route. Every non-null pageRoute is in OBGWebEntryScript's allowed set, so
 * passing it to forRoute passes the require check.
 */
package com.telmetec.app

/**
 * All three access flags default to false and pageRoute defaults to null, so entries state only
 * what differs.
 */
internal enum class OBGWebFeature(
    val title: String,
    val description: String,
    val glyph: String,
    val needsAccount: Boolean = false,
    val needsArtist: Boolean = false,
    val needsAdmin: Boolean = false,
    val pageRoute: String? = null
) {
    /**
     * The positional true sets needsAccount, the fourth constructor parameter.
     */
    PUBLIC_PROFILE("Öffentliches Profil", "Dein Profil", "◎", true, pageRoute = "public-profile"),
    TOP100_SETTINGS("AI Top 100 Einstellungen", "Charts verwalten", "↗", needsAdmin = true, pageRoute = "top100settings"),
    ADS_SETTINGS("Werbung verwalten", "Werbung und Banner", "◆", needsAdmin = true, pageRoute = "adssettings"),
    WEEKLY_SETTINGS("Wöchentliche Playlists", "Playlists verwalten", "♫", needsAdmin = true, pageRoute = "weeklysettings"),
    NEWS_SETTINGS("News verwalten", "Laufschrift verwalten", "N", needsAdmin = true, pageRoute = "settingsnews"),
    /**
     * WEBSITE, RADIO, CLIPS, MESSAGES and NEWS have no pageRoute, so there is nothing to pass to
     * forRoute for them.
     */
    WEBSITE("OBG STREAM komplett", "Alle aktuellen Bereiche im vertrauten Website-Design", "◆"),
    RADIO("OBG Radio", "Radio-Sender und aktuelle Trackliste", "♫"),
    CLIPS("OBG CLIPS", "Native Kurzvideo-Ansicht und Web-Upload", "▣"),
    SHOP("Shop & Merch", "MP3s, EPs, Alben und Merch-Angebote", "◆", pageRoute = "obgshop"),
    /**
     * Shares the obgshop route with SHOP, just as RELEASES, MASTERING and ARTIST_TOOLS share
     * studio.
     */
    CAP_CONFIGURATOR("Cap-Konfigurator", "Personalisierte OBG Caps", "♛", pageRoute = "obgshop"),
    MESSAGES("Nachrichten & Community", "Native Chats, Nutzersuche und Community", "✉", needsAccount = true),
    PROFILES("Künstler & Profile", "Öffentliche Künstlerprofile und Follow", "◎", pageRoute = "discover"),
    RELEASES("Release-Kalender", "Geplante Veröffentlichungen", "▦", needsAccount = true, needsArtist = true, pageRoute = "studio"),
    MASTERING("OBG Mastering", "Audio-Mastering und Freigabe", "◈", needsAccount = true, needsArtist = true, pageRoute = "studio"),
    ARTIST_TOOLS("Erweitertes Artist Studio", "Releases bearbeiten, Uploads und Statistiken", "＋", needsAccount = true, needsArtist = true, pageRoute = "studio"),
    NEWS("NEWS & Sprachen", "Aktuelle Neuigkeiten und Sprachwahl", "N"),
    WEB_ADMIN("Web-Administration", "Shop, Werbung, Zähler und weitere Einstellungen", "⚙", needsAccount = true, needsAdmin = true, pageRoute = "adminpanel");
}
