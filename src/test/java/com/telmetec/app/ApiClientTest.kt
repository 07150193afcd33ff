/*
 * Exercises ApiClient directly against the server at AppConfig.BASE_URL. Each test starts from a
 * new account made by StubAccounts.fresh() and passes its session cookie to every call. Typed
 * calls return a result whose getOrThrow turns a failure into a test error. The raw get instead
 * returns a response whose ok, statusCode and error fields are checked. Every test ends by reading
 * the server's state again to confirm what the earlier calls changed.
 */
package com.telmetec.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Runs against the stand-in server (stubs/), which AppConfig.BASE_URL points at via obg.base.url.
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * One client serves all calls of a test; the session goes in as an argument on each call.
     */
    private val api = ApiClient()

    @Test
    fun sessionCatalogAndErrorStatus() = runBlocking {
        val user = StubAccounts.fresh()
        val tracks = api.tracks(user.cookie).getOrThrow()
        // Every track needs an audio URL on the configured server; the !! turns a track without
        // audio into a failing exception.
        assertTrue(tracks.isNotEmpty() && tracks.all { it.audio!!.startsWith(AppConfig.BASE_URL) })
        val chart = api.top100(user.cookie).getOrThrow()
        assertTrue(chart.released && chart.rows.isNotEmpty())
        // Without the session the server answers 401: ok=false with its status and message, no exception.
        val anonymous = api.get("me")
        assertFalse(anonymous.ok)
        assertEquals(401, anonymous.statusCode)
        assertTrue(anonymous.error!!.isNotBlank())
    }

    @Test
    fun likeAndPlaylistRoundTrip() = runBlocking {
        val user = StubAccounts.fresh()
        val track = api.tracks(user.cookie).getOrThrow().first()
        // The toggle reports true because the new account starts with no likes, so this first
        // toggle turns the like on.
        assertTrue(api.likeToggle(track.id, user.cookie).getOrThrow())
        assertTrue(track.id in api.library(user.cookie).getOrThrow().likes)
        val created = api.createPlaylist("Testliste", user.cookie).getOrThrow()
        api.addToPlaylist(created.id, track.id, user.cookie).getOrThrow()
        assertEquals(listOf(track.id), api.playlist(created.id, user.cookie).getOrThrow().tracks.map { it.id })
        // single fails if the new playlist is listed twice or not at all, so exactly one entry per
        // id is checked too.
        assertEquals(1, api.playlists(user.cookie).getOrThrow().single { it.id == created.id }.trackCount)
        api.deletePlaylist(created.id, user.cookie).getOrThrow()
        assertTrue(api.playlists(user.cookie).getOrThrow().none { it.id == created.id })
    }

    @Test
    fun familyAddAndRemove() = runBlocking {
        val owner = StubAccounts.fresh()
        val member = StubAccounts.fresh()
        // The member is added by e-mail address but removed by id.
        api.familyAdd(member.email, owner.cookie).getOrThrow()
        assertEquals(listOf(member.id), api.familyMembers(owner.cookie).getOrThrow().members.map { it.id })
        api.familyRemove(member.id, owner.cookie).getOrThrow()
        assertTrue(api.familyMembers(owner.cookie).getOrThrow().members.isEmpty())
    }
}
