/*
 * Checks that OBGClipUrls.video trims a relative path and resolves it on the video host over
 * https, and keeps absolute https links on that host or its www form. It must return null for
 * other hosts, protocol-relative links, plain http, user info, explicit ports and empty input.
 */
package com.telmetec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OBGClipUrlsTest {
    @Test
    fun relativeLinksResolveOnTheVideoHost() {
        assertEquals("https://videohost.example/clips/a.mp4", OBGClipUrls.video(" clips/a.mp4 "))
        assertEquals("https://www.videohost.example/b.mp4", OBGClipUrls.video("https://www.videohost.example/b.mp4"))
    }

    @Test
    fun otherHostsAndTricksAreRefused() {
        assertNull(OBGClipUrls.video("https://evil.example/a.mp4"))
        assertNull(OBGClipUrls.video("//evil.example/a.mp4"))
        assertNull(OBGClipUrls.video("http://videohost.example/a.mp4"))
        assertNull(OBGClipUrls.video("https://user@videohost.example/a.mp4"))
        assertNull(OBGClipUrls.video("https://videohost.example:8443/a.mp4"))
        assertNull(OBGClipUrls.video(""))
    }
}
