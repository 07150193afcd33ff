package com.telmetec.app

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.webkit.CookieManager
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBinder

private typealias LibraryResultFuture<T> = ListenableFuture<LibraryResult<T>>

/** Runs the real PlaybackService and lets the app's controllers bind to it, as the system does. */
internal fun runPlaybackService(app: Application): ServiceController<PlaybackService> {
    // CarWebSession keeps one instance per process; each test runs in a fresh application.
    CarWebSession::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
    // So does the factory of the activities' AndroidViewModels, which keeps the first test's application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildService(PlaybackService::class.java).create().also {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), it.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
    }
}

// PlaybackService with its session and ExoPlayer under Robolectric, driven by a controller as
// PlayerViewModel and a car drive it, against the stand-in server (stubs/) that serves 2.5 s WAV tracks.
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app = ApplicationProvider.getApplicationContext<ObgApplication>()
    private val api = ApiClient()
    private var service: ServiceController<PlaybackService>? = null
    private var controller: MediaBrowser? = null
    // The items in the order they started playing, each once per run: a track that rebuffers while
    // its stream loads plays on as the same run. A 2.5 s track can end between two looks.
    private val heard = mutableListOf<String>()

    @After
    fun stop() {
        controller?.release()
        service?.destroy()
    }

    /** Signs in as the app's form does, through MainViewModel, before the service starts. */
    private fun signIn(account: StubAccount): MainViewModel {
        // The session store outlives a test (one DataStore per process), so each starts signed out.
        runBlocking { SessionStore(app).clear() }
        val main = MainViewModel(app)
        main.login(account.email, StubAccounts.PASSWORD)
        until("angemeldet") { CarWebSession.readBrowserSession() != null }
        return main
    }

    /**
     * Connects as the app's player and as a car's browser do; a MediaBrowser is a MediaController.
     * With a uid it connects as another app: Android Auto has the system's trust (Process.SYSTEM_UID).
     */
    private fun connect(uid: Int? = null): MediaBrowser {
        service = runPlaybackService(app)
        uid?.let(ShadowBinder::setCallingUid)
        val future = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        until("verbunden") { future.isDone }
        return future.get().also {
            controller = it
            it.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    val id = it.currentMediaItem!!.mediaId
                    if (isPlaying && heard.lastOrNull() != id) heard += id
                }
            })
        }
    }

    /**
     * Runs the main looper, and with it the fake clock the player runs on, in 1 ms steps until the
     * condition holds. Robolectric's AudioTrack takes data at once, so a track lasts only some 80 ms
     * of that clock; a command given after a look still reaches the track while it plays.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                val c = controller
                "Zeit abgelaufen: $what (${c?.currentMediaItem?.mediaId} Status ${c?.playbackState} spielt ${c?.isPlaying} ${c?.playerError?.message}, ${PlaybackStatus.state.value})"
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            Thread.sleep(1)
        }
    }

    /** Plays the queue from index as PlayerViewModel.play does. */
    private fun MediaController.play(ids: List<String>, index: Int = 0) {
        val tracks = runBlocking { api.tracks().getOrThrow() }.associateBy { it.id }
        setMediaItems(ids.map { id ->
            val track = tracks.getValue(id)
            MediaItem.Builder().setMediaId(id).setUri(track.audio)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(track.title).setArtist(track.artist).build()).build()
        }, index, 0L)
        prepare()
        play()
    }

    @Test
    fun freeUserPlaysSkipsAndHearsAnAdAfterThreeTracks() {
        val user = runBlocking { StubAccounts.fresh() }
        signIn(user)
        val c = connect()
        c.play(listOf("106", "107", "108", "109", "110"))
        until("106 spielt") { "106" in heard }
        // The device's claim reached the server: another device is refused.
        val other = runBlocking { api.playbackClaim("zweites-geraet", "Tablet", false, user.cookie).getOrThrow() }
        assertFalse(other.allowed)
        // Session and notification show the track.
        val title = c.mediaMetadata.title.toString()
        assertEquals(6402, shadowOf(service!!.get()).lastForegroundNotificationId)
        assertEquals(title, shadowOf(service!!.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(PlaybackStatus.state.value.restricted)
        // A free account skips by choosing the next queue entry (PlayerViewModel.next).
        c.seekToDefaultPosition(1); c.play()
        // 107, 108 and 109 run to their end; then a block of two spots comes before 110. The server
        // confirms a spot only after its impression.
        until("110 nach der Werbung") { "110" in heard }
        assertEquals(listOf("106", "107", "108", "109"), heard.take(4))
        assertEquals(2, heard.subList(4, heard.indexOf("110")).count { it.startsWith("obg-ad-") })
        assertNull(PlaybackStatus.state.value.activeAd)
        assertEquals(0, PlaybackStatus.state.value.completedSinceLastAd)
    }

    @Test
    fun guestPreviewIsClippedAtThirtySecondsAndStops() {
        val c = connect()
        c.play(listOf("106", "107"))
        until("106 spielt") { "106" in heard }
        assertEquals(30_000L, c.currentMediaItem!!.clippingConfiguration.endPositionMs)
        // After the preview a guest's playback stops; it does not go on to the next track (a play
        // that reaches the session after the end starts the preview again, as at any ended item).
        until("Vorschau zu Ende") { c.playbackState == Player.STATE_ENDED }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(setOf("106"), heard.toSet())
        assertFalse(c.isPlaying)
    }

    @Test
    fun exclusiveTrackIsAPreviewForAFreeAccount() {
        signIn(runBlocking { StubAccounts.fresh() })
        val c = connect()
        c.play(listOf("111", "110"))
        until("Vorschau zu Ende") { c.playerError?.message == "30 Sekunden angehört. Für diesen Song ist Premium erforderlich." }
        assertEquals(listOf("111"), heard)
    }

    @Test
    fun carBrowsesTheTreeAndSearches() {
        signIn(runBlocking { StubAccounts.login("admin@example.test") })
        val car = connect()
        val root = car.getLibraryRoot(null).await("Wurzel")
        assertEquals("obg:root", root.mediaId)
        assertEquals(listOf("Entdecken", "Meine Playlists", "Meine Favoriten", "Zuletzt gehört"),
            car.getChildren(root.mediaId, 0, 10, null).await("Wurzelliste").map { it.mediaMetadata.title.toString() })
        val all = car.getChildren("obg:discover", 0, 10, null).await("Entdecken").single { it.mediaId == "obg:all" }
        val songs = car.getChildren(all.mediaId, 0, 100, null).await("Alle Songs").map { it.mediaMetadata.title.toString() }
        assertTrue(songs.containsAll(listOf("Neonlicht", "Stille Wellen", "Kupferregen")))
        // Words are matched one by one in title, artist and genre.
        assertEquals(LibraryResult.RESULT_SUCCESS, car.search("Kupferklang  nacht", null).also { until("Suche") { it.isDone } }.get().resultCode)
        assertEquals(listOf("Nachtfahrt"), car.getSearchResult("Kupferklang  nacht", 0, 20, null).await("Treffer").map { it.mediaMetadata.title.toString() })
        // The car's session keeps the account's profile: the admin role on a listener account.
        val profile = SessionProfile(app).load(SessionStore(app).peekCookie()!!)!!
        assertEquals("admin" to "listener", profile.role to profile.accountType)
    }

    private fun <T> LibraryResultFuture<T>.await(what: String): T = also { until(what) { it.isDone } }.get().value!!

    @Test
    fun carPagesPlaysAChosenTrackAndSavesItToTheOpenedPlaylist() {
        val user = runBlocking { StubAccounts.fresh() }
        signIn(user)
        runBlocking { repeat(101) { api.createPlaylist("Liste $it", user.cookie).getOrThrow() } }
        val car = connect(Process.SYSTEM_UID)
        // Past 100 entries a list shows 99 and a node that holds the rest.
        val page = car.getChildren("obg:playlists", 0, 200, null).await("Playlists")
        assertEquals(100, page.size)
        assertEquals("Weitere Titel", page.last().mediaMetadata.title.toString())
        val rest = car.getChildren(page.last().mediaId, 0, 100, null).await("Weitere")
        assertEquals(listOf("Liste 99", "Liste 100"), rest.map { it.mediaMetadata.title.toString() })
        // The opened playlist is where the playing track is saved.
        car.getChildren(rest.last().mediaId, 0, 10, null).await("Playlist")
        // The catalog's last track: its queue ends with it, so it stays the current item.
        val song = car.getChildren("obg:all", 0, 100, null).await("Alle Songs").single { it.mediaMetadata.title.toString() == "Neonlicht" }
        car.setMediaItem(song); car.prepare(); car.play()
        until("106 spielt") { "106" in heard }
        val saved = car.sendCustomCommand(SessionCommand(CarLibraryCallback.SAVE_TO_PLAYLIST, Bundle.EMPTY), Bundle.EMPTY)
        until("gespeichert") { saved.isDone }
        assertEquals(SessionResult.RESULT_SUCCESS, saved.get().resultCode)
        val target = runBlocking { api.playlists(user.cookie).getOrThrow().single { it.name == "Liste 100" } }
        assertEquals(listOf("106"), runBlocking { api.playlist(target.id, user.cookie).getOrThrow() }.tracks.map { it.id })
    }

    @Test
    fun carAsksForSignInAfterSignOutAndAnUntrustedAppIsRefused() {
        val main = signIn(runBlocking { StubAccounts.fresh() })
        val car = connect(Process.SYSTEM_UID)
        assertEquals(emptyList<MediaItem>(), car.getChildren("obg:playlists", 0, 10, null).await("Playlists"))
        // Signed out in the app, which ends the session in the browser too.
        val session = SessionStore(app).peekCookie()!!
        main.logout()
        until("abgemeldet") { session !in CookieManager.getInstance().getCookie(AppConfig.BASE_URL).orEmpty() }
        val playlists = car.getChildren("obg:playlists", 0, 10, null).also { until("abgemeldet") { it.isDone } }.get()
        assertEquals(LibraryResult.RESULT_ERROR_SESSION_AUTHENTICATION_EXPIRED, playlists.resultCode)
        assertEquals("Bitte zuerst in der OBG STREAM App anmelden.", playlists.sessionError!!.message)
        // An app the system does not trust gets no connection.
        ShadowBinder.setCallingUid(12345)
        val other = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        until("abgelehnt") { other.isDone }
        assertTrue(runCatching { other.get() }.isFailure)
    }

    @Test
    fun secondDeviceConflictAndTakeOver() {
        val user = runBlocking { StubAccounts.fresh() }
        signIn(user)
        runBlocking { assertTrue(api.playbackClaim("tablet", "Tablet", false, user.cookie).getOrThrow().allowed) }
        val c = connect()
        c.play(listOf("106", "107"))
        until("Konflikt") { c.playerError?.message?.contains("Tablet") == true }
        assertTrue(heard.isEmpty())
        // "Hier übernehmen" takes the account's playback to this device.
        val result = c.sendCustomCommand(SessionCommand(CarLibraryCallback.TAKE_OVER, Bundle.EMPTY), Bundle.EMPTY)
        until("übernommen") { result.isDone }
        assertEquals(SessionResult.RESULT_SUCCESS, result.get().resultCode)
        until("106 spielt") { "106" in heard }
        runBlocking { assertFalse(api.playbackClaim("tablet", "Tablet", false, user.cookie).getOrThrow().allowed) }
    }

    @Test
    fun focusLossPausesAndRegainResumes() {
        val c = connect()
        c.play(listOf("106"))
        until("106 spielt") { "106" in heard }
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        until("pausiert") { !c.isPlaying }
        assertTrue(c.playWhenReady)
        assertEquals(Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS, c.playbackSuppressionReason)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        until("spielt wieder") { c.isPlaying }
    }

    @Test
    fun restartedServiceRestoresTheQueue() {
        val c = connect()
        c.play(listOf("106", "107", "108"), index = 1)
        until("107 spielt") { "107" in heard }
        c.pause()
        until("pausiert") { !c.isPlaying }
        c.release(); service!!.destroy()
        val restored = connect()
        until("Warteschlange zurück") { restored.mediaItemCount == 3 }
        assertEquals("107", restored.currentMediaItem!!.mediaId)
        assertEquals(1, restored.currentMediaItemIndex)
    }
}
