/*
 * Drives the Compose library and artist screens with the app's view models on a signed-in session.
 * It checks both what the screen shows and what the server then holds, read through a separate
 * ApiClient. Sign-in saves a new account's cookie in SessionStore before the signed-in view models
 * are created. The rule chain registers ComponentActivity with the package manager before the
 * compose rule starts. waitFor turns the main looper until view-model state settles, since toggles
 * and taps complete asynchronously.
 */
package com.telmetec.app

import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Against the stand-in server (stubs/); the view models are the app's own, with a signed-in session.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class LibraryTabTest {
    /**
     * The view models are constructed with this application.
     */
    private val app = ApplicationProvider.getApplicationContext<ObgApplication>()
    private val api = ApiClient()
    /**
     * The outer rule below wraps this compose rule through around, so the host activity is
     * registered before the compose rule launches it.
     */
    private val compose = createComposeRule()

    // createComposeRule hosts its content in a ComponentActivity, which the app's manifest does not list.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Registers ComponentActivity under the app's package in Robolectric's package
                // manager, so the compose rule's host activity can be started.
                shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName })
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * Returns the account so the test can query the API with the same cookie the view models read
     * from SessionStore.
     */
    private fun signIn(): StubAccount = runBlocking { StubAccounts.fresh().also { SessionStore(app).saveCookie(it.cookie) } }

    // The view models' coroutines resume on the main looper, which the compose rule's waitUntil does not run.
    private fun waitFor(condition: () -> Boolean) {
        // Ten-second limit; the assertion inside the loop fails the test once it is passed,
        // instead of looping forever.
        val end = System.currentTimeMillis() + 10_000
        // Each round checks the condition, runs every queued main-looper task, then sleeps 20 ms
        // so work on other threads can post back.
        while (!condition()) { assertTrue(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun likedTracksAndHistoryShowInTheirSections() {
        val user = signIn()
        val tracks = runBlocking { api.tracks(user.cookie).getOrThrow() }
        // Destructuring needs at least two catalogue tracks, otherwise it throws.
        val (first, second) = tracks
        val library = LibraryViewModel(app)
        var played: Track? = null
        // The play callback records its track so the test can tell which row a tap started; the
        // last callback is unused here.
        compose.setContent { LibraryTab(library, tracks, { track, _ -> played = track }, { _, _ -> }) }
        library.toggleLike(first.id); library.toggleLike(second.id)
        // Both toggles must finish saving and the follow-up load must end before the server's
        // likes are read.
        waitFor { library.state.value.likeSaving.isEmpty() && !library.state.value.loading }
        assertEquals(setOf(first.id, second.id), runBlocking { api.library(user.cookie).getOrThrow().likes })
        compose.onNodeWithText("Likes").performClick()
        compose.onNodeWithText(second.title).assertIsDisplayed()
        compose.onNodeWithText(first.title).performClick()
        assertEquals(first, played)
        // The shell records the playing track, the player reports the stream; the server's history follows.
        library.recordStream(first.id)
        runBlocking { api.stream(first.id, user.cookie).getOrThrow() }
        library.refresh()
        waitFor { !library.state.value.loading }
        // History holds only the streamed track, even though the second track is liked too.
        assertEquals(listOf(first.id), library.state.value.historyIds)
        compose.onNodeWithText("Verlauf").performClick()
        compose.onNodeWithText(first.title).assertIsDisplayed()
        // The history section lists only streamed tracks, so the liked but unplayed second track
        // must be absent.
        compose.onNodeWithText(second.title).assertDoesNotExist()
    }

    @Test
    fun playlistIsCreatedFilledOpenedAndDeleted() {
        val user = signIn()
        val tracks = runBlocking { api.tracks(user.cookie).getOrThrow() }
        val library = LibraryViewModel(app)
        // A blank name is refused at once, without a request.
        var refused = false
        // The callback receives null for a refused name; refused records that it was called that
        // way.
        library.createPlaylist("   ") { refused = it == null }
        assertTrue(refused)
        // creatingPlaylist stays false, showing that no request was started.
        assertFalse(library.state.value.creatingPlaylist)
        compose.setContent { LibraryTab(library, tracks, { _, _ -> }, { _, _ -> }) }
        library.toggleLike(tracks[0].id)
        compose.onNodeWithText("Playlists").performClick()
        compose.onNodeWithText("Name der Playlist").performTextInput("Roadtrip")
        compose.onNodeWithText("Anlegen").performClick()
        waitFor { library.state.value.playlists.any { it.name == "Roadtrip" } }
        // single also checks that the new account has no other playlist.
        val id = library.state.value.playlists.single().id
        // Added from the liked track's row; the view model reloads the playlist afterwards.
        compose.onNodeWithText("Likes").performClick()
        // With one liked track there is exactly one ＋ button, which onNodeWithText requires; it
        // opens the choice of playlists.
        compose.onNodeWithText("＋").performClick()
        compose.onNodeWithText("Roadtrip").performClick()
        // Waits for the reloaded tracks, kept per playlist id, to hold the liked track, and for
        // loading to end.
        waitFor { library.state.value.playlistTracks[id]?.map { it.id } == listOf(tracks[0].id) && !library.state.value.loading }
        compose.onNodeWithText("Playlists").performClick()
        // The list shows the count taken from the reload: one title.
        compose.onNodeWithText("1 Titel").assertIsDisplayed()
        compose.onNodeWithText("Roadtrip").performClick()
        compose.onNodeWithText(tracks[0].title).assertIsDisplayed()
        compose.onNodeWithText("← ZURÜCK").performClick()
        compose.onNodeWithText("Löschen").performClick()
        waitFor { library.state.value.playlists.isEmpty() }
        // Deletion is checked on the server as well, not only in the view model's state.
        assertTrue(runBlocking { api.playlists(user.cookie).getOrThrow() }.isEmpty())
    }

    @Test
    fun artistPageFollowsAndOpensAnAlbumInOrder() {
        // A guest's follow tap is sent to sign-in.
        val guest = ArtistPageViewModel(app)
        guest.load("102", "NOVA LUMEN")
        // Waiting for the payload makes toggleFollow act on a loaded page rather than an empty
        // one.
        waitFor { guest.state.value.payload != null }
        var needsLogin = false
        // The lambda is the sign-in callback; for a guest it fires in place of a follow request.
        guest.toggleFollow { needsLogin = true }
        waitFor { needsLogin }

        val user = signIn()
        val tracks = runBlocking { api.tracks(user.cookie).getOrThrow() }
        val artists = ArtistPageViewModel(app)
        val albums = AlbumViewModel(app)
        var queue: List<Track>? = null
        compose.setContent { ArtistPage("102", "NOVA LUMEN", artists, albums, tracks, false, {}, { _, q -> queue = q }, {}) }
        // ArtistPage starts both loads on composition; the wait needs the artist payload and at
        // least one album.
        waitFor { artists.state.value.payload != null && albums.state.value.albums.isNotEmpty() }
        val followers = artists.state.value.payload!!.followerCount
        // The name occurs in several nodes, so the first node containing it is checked.
        compose.onAllNodesWithText("NOVA LUMEN", substring = true).onFirst().assertIsDisplayed()
        compose.onNodeWithText("$followers Follower").assertIsDisplayed()
        compose.onNodeWithText("FOLGEN").performClick()
        waitFor { artists.state.value.payload!!.following }
        // The shown count rises by one as soon as the follow is saved.
        compose.onNodeWithText("${followers + 1} Follower").assertIsDisplayed()
        // Undone, so the seed artist keeps its count for other tests.
        compose.onNodeWithText("ENTFOLGEN").performClick()
        waitFor { !artists.state.value.payload!!.following }
        assertEquals(followers, artists.state.value.payload!!.followerCount)
        // The album is opened through its cover's content description.
        compose.onNodeWithContentDescription("Lichtjahre").performClick()
        waitFor { albums.state.value.complete }
        compose.onNodeWithText("▶ ALBUM / EP ABSPIELEN").performClick()
        // The queue handed to the play callback follows the album's track order, compared by
        // title.
        assertEquals(listOf("Neonlicht", "Morgenrot", "Stille Wellen"), queue!!.map { it.title })
    }
}
