/*
 * Checks that each place where the app trusts its own site goes by AppConfig's address: the portal
 * URL policy, page messages, file sharing, song links, media URIs and the clips feed. Every test
 * pairs the configured site with an address on another host and one on the same host at port 1.
 * Whatever is accepted must match scheme, host and port.
 */
package com.telmetec.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every check of the app's own site follows the setting (the stub server in a test run). */
@RunWith(RobolectricTestRunner::class)
class SiteAddressTest {
    /**
     * The trailing slash is dropped so paths can be appended as "$site/...".
     */
    private val site = AppConfig.BASE_URL.trimEnd('/')
    /**
     * Same host, different port: a check that compares only the host name would accept it.
     */
    private val otherPort = "https://${AppConfig.SITE_HOST}:1"

    @Test
    fun withoutSettingTheShippedAddressIsUsed() {
        assertEquals("https://music-portal.example/", AppConfig.baseUrl(null))
        // A blank setting counts as none; any other value is returned as given.
        assertEquals("https://music-portal.example/", AppConfig.baseUrl(" "))
        assertEquals("https://localhost:8502/", AppConfig.baseUrl("https://localhost:8502/"))
    }

    @Test
    fun portalPageBridgeAndFileShareAcceptOnlyTheSite() {
        assertTrue(OBGWebPortalPolicy.isAllowedInternalUrl("$site/index.html"))
        // The third URL is the site over plain http, made by swapping the scheme prefix.
        for (url in listOf("https://other.example/index.html", "$otherPort/index.html", "http${site.removePrefix("https")}/")) {
            assertFalse(url, OBGWebPortalPolicy.isAllowedInternalUrl(url))
        }
        for (origin in AppConfig.SITE_ORIGINS) {
            // Each configured origin must be accepted both as a page-message sender and for file
            // sharing.
            assertNotNull(origin, WebAppMessage.parse("""{"type":"userPause"}""", origin, true))
            assertTrue(origin, WebFileShare.trusted(origin, true))
        }
        for (origin in listOf("https://other.example", otherPort)) {
            assertNull(origin, WebAppMessage.parse("""{"type":"userPause"}""", origin, true))
            assertFalse(origin, WebFileShare.trusted(origin, true))
        }
    }

    @Test
    fun theAppsOwnSongLinksComeBack() {
        val track = Track("106", "Lichtjahre", "Nova Lumen", "", null, "a.wav", false)
        // A song link built by PublicLinks parses back to the same track, and its canonical form
        // parses to an equal value.
        val shared = SharedSongLinks.parse(PublicLinks.song(track)!!)!!
        assertTrue(shared.matches(track))
        assertEquals(shared, SharedSongLinks.parse(shared.canonical()))
        assertNotNull(SharedSongLinks.parse("$site/stream/?song=lichtjahre&ref=106"))
        assertNull(SharedSongLinks.parse("https://other.example/?song=lichtjahre&ref=106"))
        assertNull(SharedSongLinks.parse("$otherPort/?song=lichtjahre&ref=106"))
    }

    @Test
    fun mediaOnlyFromTheSiteAndItsMediaPath() {
        assertTrue(trustedObgUri("$site/api/secure-stream.php?track=106"))
        assertTrue(trustedObgUri(AppConfig.MEDIA_URL + "covers/106.png"))
        assertFalse(trustedObgUri("https://other.example/stream/covers/106.png"))
        assertFalse(trustedObgUri("$otherPort/stream/covers/106.png"))
    }

    @Test
    fun clipsFeedPassesItsOwnHostCheck() {
        val clips = runBlocking { OBGClipsRepository().load(null) }.getOrThrow()
        // Each clip's video URL must lie under the site's /stream/clips/ path.
        assertTrue(clips.isNotEmpty() && clips.all { it.videoUrl.startsWith("$site/stream/clips/") })
        assertNull(OBGClipUrls.video("$otherPort/clips/api.php"))
    }
}
