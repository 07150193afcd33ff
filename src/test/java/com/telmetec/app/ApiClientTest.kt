package com.telmetec.app

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Runs against the stand-in server (stubs/), which AppConfig.BASE_URL points at via obg.base.url.
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val api = ApiClient()

    private class Account(val id: String, val email: String, val cookie: String)

    /** Registers a fresh listener, then logs in again; the cookie is cut to name=value as the app does. */
    private suspend fun account(): Account {
        val email = "t-${UUID.randomUUID()}@example.test"
        val registered = api.post("register", JSONObject().put("name", "Test").put("email", email).put("password", "geheim123").put("account_type", "listener"))
        assertTrue(registered.error, registered.ok)
        val login = api.post("login", JSONObject().put("email", email).put("password", "geheim123"))
        assertTrue(login.error, login.ok)
        val cookie = login.cookie!!.substringBefore(";")
        assertTrue(cookie.startsWith("PHPSESSID="))
        val me = api.get("me", cookie)
        assertEquals(email, me.json!!.getJSONObject("user").getString("email"))
        return Account(me.json.getJSONObject("user").getString("id"), email, cookie)
    }

    @Test
    fun sessionCatalogAndErrorStatus() = runBlocking {
        val user = account()
        val tracks = api.tracks(user.cookie).getOrThrow()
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
        val user = account()
        val track = api.tracks(user.cookie).getOrThrow().first()
        assertTrue(api.likeToggle(track.id, user.cookie).getOrThrow())
        assertTrue(track.id in api.library(user.cookie).getOrThrow().likes)
        val created = api.createPlaylist("Testliste", user.cookie).getOrThrow()
        api.addToPlaylist(created.id, track.id, user.cookie).getOrThrow()
        assertEquals(listOf(track.id), api.playlist(created.id, user.cookie).getOrThrow().tracks.map { it.id })
        assertEquals(1, api.playlists(user.cookie).getOrThrow().single { it.id == created.id }.trackCount)
        api.deletePlaylist(created.id, user.cookie).getOrThrow()
        assertTrue(api.playlists(user.cookie).getOrThrow().none { it.id == created.id })
    }

    @Test
    fun familyAddAndRemove() = runBlocking {
        val owner = account()
        val member = account()
        api.familyAdd(member.email, owner.cookie).getOrThrow()
        assertEquals(listOf(member.id), api.familyMembers(owner.cookie).getOrThrow().members.map { it.id })
        api.familyRemove(member.id, owner.cookie).getOrThrow()
        assertTrue(api.familyMembers(owner.cookie).getOrThrow().members.isEmpty())
    }
}
