/*
 * Runs the app's media library session around an ExoPlayer wrapped in PolicyPlayer, and ties
 * playback, the resume snapshot and the Cookie header to the account cookie and epoch stored in
 * shared preferences. onCreate builds the HTTP factory, player, audio focus control, car library
 * callback and session in that order, then starts two coroutines: one restores the saved queue
 * once a forced account sync succeeds, and one wakes every five seconds to save the snapshot,
 * recheck the account and ping the server. Any change to the stored cookie or epoch goes through
 * synchronizeAccount, which resets player, snapshot and library state. Account fields are only
 * touched on the main thread, because the preference listener posts there and both coroutines run
 * on Dispatchers.Main.immediate.
 */
package com.telmetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebSettings
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {
    private var policyPlayer: PolicyPlayer? = null
    private var libraryCallback: CarLibraryCallback? = null
    private var audioFocus: AudioFocusControl? = null
    /**
     * Pauses through PolicyPlayer as soon as output becomes noisy, on top of the player's own
     * noisy handling that onCreate turns on.
     */
    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) policyPlayer?.pauseImmediately()
        }
    }
    internal val controllerTrust: CarControllerTrust by lazy { CarControllerTrust() }
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The WebView default user agent is shared by media requests and ApiClient, so both send the
     * same agent string.
     */
    private val browserUserAgent by lazy { WebSettings.getDefaultUserAgent(this) }
    private val api by lazy { ApiClient(userAgent = browserUserAgent) }
    private val carAccount by lazy { CarWebSession.get(this) }
    private val snapshot by lazy { PlaybackSnapshot(getSharedPreferences("obg_playback_resume", Context.MODE_PRIVATE)) }
    private val fastPrefs by lazy { getSharedPreferences("obg_session_fast", Context.MODE_PRIVATE) }
    private var httpFactory: DefaultHttpDataSource.Factory? = null
    /**
     * accountCookie and accountEpoch are the last values copied from fastPrefs; synchronizeAccount
     * compares against them to detect an account switch, and async work snapshots them to notice a
     * switch that happened while it waited.
     */
    private var accountCookie: String? = null
    private var accountEpoch = 0L
    internal var mediaSession: MediaLibrarySession? = null
    /**
     * Only the two account keys matter; a call arriving off the main thread is posted to the main
     * looper so the cached account fields never change from another thread.
     */
    private val sessionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "session_epoch" || key == "session_cookie") {
            if (Looper.myLooper() == Looper.getMainLooper()) synchronizeAccount() else mainHandler.post(::synchronizeAccount)
        }
    }

    override fun onCreate() {
        super.onCreate()
        CarBrowseDiagnostics.started()
        // Notification id 6402 and this channel id are the same ones ensureAudioForeground uses,
        // so its placeholder and the media notification share one slot.
        setMediaNotificationProvider(DefaultMediaNotificationProvider.Builder(this).setNotificationId(6402).setChannelId("obg_native_playback_v64").build())
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("obg_native_playback_v64", "OBG STREAM", NotificationManager.IMPORTANCE_LOW))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.setAllowedCapturePolicy(android.media.AudioAttributes.ALLOW_CAPTURE_BY_NONE)
        }
        val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
        // The factory is kept in httpFactory so applySessionHeader can later replace its default
        // request headers.
        val factory = DefaultHttpDataSource.Factory().setUserAgent(browserUserAgent).also { httpFactory = it }
        // The stored account is read before the listener is registered, so the first header and
        // later change checks start from the persisted state.
        accountCookie = fastPrefs.getString("session_cookie", null)
        accountEpoch = fastPrefs.getLong("session_epoch", 0L)
        applySessionHeader()
        fastPrefs.registerOnSharedPreferenceChangeListener(sessionListener)
        val sourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(factory)
        // Audio focus handling is off in setAudioAttributes because AudioFocusControl requests and
        // releases focus instead.
        val player = ExoPlayer.Builder(this, WidgetAudioTap(this))
            .setMediaSourceFactory(sourceFactory)
            .setAudioAttributes(audioAttributes, false)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        val preferences = getSharedPreferences("obg_playback_session", Context.MODE_PRIVATE)
        // The session id is created once and persisted, and the ping loop and takeOverPlayback
        // read the same value back.
        val sessionId = preferences.getString("session_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("session_id", it).apply() }
        val controlledPlayer = PolicyPlayer(
            player,
            serviceScope,
            api,
            { accountCookie },
            sessionId,
            "${Build.MANUFACTURER} ${Build.MODEL}"
        ) { items, index, position -> snapshot.saveSelection(items, index, position, accountCookie) }
        policyPlayer = controlledPlayer
        // On focus loss the player is told whether a resume is pending; audioFocus is read through
        // the field, which is assigned further down before any focus change can arrive.
        val focus = AudioFocusControl(
            this,
            { player.playWhenReady },
            { controlledPlayer.interruptAudioFocus(audioFocus?.state?.resumePending == true) },
            { controlledPlayer.resumeAudioFocus() }
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        }
        audioFocus = focus
        // The web player is released first; the && means focus is only requested once the
        // foreground start succeeds. If either step fails and no resume is pending, the
        // placeholder notification is removed, and the result tells PolicyPlayer whether it may
        // play.
        controlledPlayer.acquireAudioFocus = {
            WebPlaybackService.relinquish()
            val prepared = ensureAudioForeground() && focus.acquire()
            if (!prepared && focus.state.resumePending != true) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            prepared
        }
        controlledPlayer.onExplicitPause = { focus.userPaused() }
        // True only when the current request comes from a controller that controllerTrust allows
        // and that is an Android Auto companion or Automotive controller; no session or no current
        // request gives false.
        controlledPlayer.isCarPlayRequest = isCarPlayRequest@{
            val session = mediaSession ?: return@isCarPlayRequest false
            val controller = session.getControllerForCurrentRequest() ?: return@isCarPlayRequest false
            controllerTrust.allows(controller) && (session.isAutoCompanionController(controller) || session.isAutomotiveController(controller))
        }
        NativeCarPlayback.attach(
            this,
            { controlledPlayer.pauseImmediately() },
            { controlledPlayer.play() },
            { serviceScope.launch { takeOverPlayback() } }
        )
        controlledPlayer.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                updateCarPlaylistAction()
            }
            override fun onEvents(player: Player, events: Player.Events) {
                NativeCarPlayback.publish(this@PlaybackService, CarPlaybackState(connected = true, playing = controlledPlayer.isPlaying, title = controlledPlayer.currentMediaItem?.mediaMetadata?.title?.toString().orEmpty()))
                // No snapshot is saved during an ad or while a selection is still pending, so the
                // resume point is never an ad or a half-loaded queue.
                if (!controlledPlayer.isAdvertising && !controlledPlayer.hasPendingSelection) {
                    snapshot.save(player, accountCookie)
                }
            }
        })

        // The account lambda reads fastPrefs directly instead of the cached fields, so the library
        // sees a new cookie even before synchronizeAccount has run.
        val library = CarLibrary(ApiCarCatalog(api), {
            CarAccount(fastPrefs.getString("session_cookie", null), fastPrefs.getLong("session_epoch", 0L))
        })
        val callback = CarLibraryCallback(
            library,
            serviceScope,
            controllerTrust::allows,
            controllerTrust::internal,
            ensureAccount@ {
                // A failed forced sync becomes an IOException for the library callback; on success
                // the cached account is brought up to date.
                if (!carAccount.synchronize(force = true)) throw IOException("Kontoprüfung nicht erreichbar.")
                synchronizeAccount()
            },
            { ticket ->
                // As at startup, a loaded or pending queue is never replaced by the snapshot: the
                // failed resumption lets the session play the queue as it stands.
                check(controlledPlayer.mediaItemCount == 0 && !controlledPlayer.hasPendingSelection) { "Warteschlange bereits geladen." }
                // A null result means no snapshot matches this cookie, so there is nothing to
                // resume.
                snapshot.restore(ticket.cookie)?.let {
                    MediaSession.MediaItemsWithStartPosition(it.items, it.index, it.position)
                }
            },
            { takeOverPlayback() },
            {
                // Supplies the media id to save to a playlist; during an ad, a pending selection
                // or with a blank id it yields null.
                controlledPlayer.currentMediaItem?.mediaId?.takeIf {
                    !controlledPlayer.isAdvertising &&
                        !controlledPlayer.hasPendingSelection &&
                        it.isNotBlank()
                }
            },
            { playlist -> updateCarPlaylistAction(playlist) },
            { message ->
                Handler(Looper.getMainLooper()).post {
                    updateCarPlaylistAction(feedback = message)
                    Toast.makeText(this@PlaybackService, message, Toast.LENGTH_LONG).show()
                }
            },
            { mediaSession }
        )
        libraryCallback = callback

        // Request code 0 keeps this PendingIntent separate from the one ensureAudioForeground
        // builds with 642.
        val launchIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        mediaSession = MediaLibrarySession.Builder(this, controlledPlayer, callback)
            .setSessionActivity(launchIntent)
            .build()
        // The buttons are set again now that mediaSession exists, because earlier calls do nothing
        // while it is null.
        updateCarPlaylistAction()
        NativeCarPlayback.publish(this, CarPlaybackState(connected = true))
        // Startup restore waits for a successful forced sync and only fills an empty queue; if the
        // restore throws, the snapshot is dropped and the player is reset as after an account
        // change.
        serviceScope.launch {
            if (carAccount.synchronize(force = true)) {
                synchronizeAccount()
                if (controlledPlayer.mediaItemCount == 0 && !controlledPlayer.hasPendingSelection) {
                    snapshot.restore(accountCookie)?.let {
                        runCatching { controlledPlayer.restore(it.items, it.index, it.position) }
                            .onFailure {
                                snapshot.clear()
                                controlledPlayer.accountChanged()
                            }
                    }
                }
            }
        }
        // Periodically saves the resume snapshot, rechecks the account and pings the playback session.
        serviceScope.launch {
            // nextAccountCheck starts at now, so the first account check comes on the third tick,
            // about 15 s in; nextPing starts at 0, so a ping can go out on the first tick that
            // finds playback running with a cookie.
            var nextAccountCheck = SystemClock.elapsedRealtime()
            var nextPing = 0L
            while (true) {
                delay(5_000L)
                if (!controlledPlayer.isAdvertising && !controlledPlayer.hasPendingSelection) {
                    snapshot.save(controlledPlayer, accountCookie)
                }
                val now = SystemClock.elapsedRealtime()
                // Account checks need 15 s since the last one and either playback or at least one
                // connected controller that is not internal. With 5 s ticks, while playing this
                // runs about every third tick.
                if (now - nextAccountCheck >= 15_000L &&
                    (player.isPlaying ||
                        mediaSession?.connectedControllers?.any { !controllerTrust.internal(it) } == true)
                ) {
                    nextAccountCheck = now
                    carAccount.synchronize(force = true)
                    synchronizeAccount()
                }
                val cookieSnapshot = accountCookie
                val epochSnapshot = accountEpoch
                // Pings are skipped unless playing with a non-blank cookie and at least 30 s since
                // the last ping.
                if (!player.isPlaying || cookieSnapshot.isNullOrBlank() || now - nextPing < 30_000L) continue
                nextPing = now
                val sessionId =
                    getSharedPreferences("obg_playback_session", Context.MODE_PRIVATE)
                        .getString("session_id", null)
                if (!sessionId.isNullOrBlank()) {
                    val ping = api.post(
                        "playback_ping",
                        JSONObject().put("session_id", sessionId),
                        cookieSnapshot
                    )
                    // A denial counts only if the account did not change while the ping was in
                    // flight and the status is 401, 403 or 409; for example, a cookie switched
                    // mid-request, a 500 or a network error leaves playback alone.
                    if (
                        cookieSnapshot == accountCookie &&
                        epochSnapshot == accountEpoch &&
                        !ping.ok &&
                        ping.statusCode in setOf(401, 403, 409)
                    ) {
                        controlledPlayer.sessionDenied(
                            ping.error ?: "Wiedergabe auf einem anderen Gerät übernommen."
                        )
                    }
                }
            }
        }
    }

    /**
     * Any exception while starting the service or going foreground yields false instead of
     * propagating, which the focus lambda in onCreate relies on.
     */
    private fun ensureAudioForeground(): Boolean = runCatching {
        val launchIntent = PendingIntent.getActivity(
            this,
            642,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, "obg_native_playback_v64")
            .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("OBG STREAM")
            .setContentText("Wiedergabe wird vorbereitet").setContentIntent(launchIntent)
            .setOnlyAlertOnce(true).build()
        ContextCompat.startForegroundService(this, Intent(this, PlaybackService::class.java))
        startForeground(6402, notification)
    }.isSuccess

    /**
     * Claims playback for this device with takeOver set, after a forced sync. If the account
     * changed during the claim the result is dropped and the player untouched; an allowed claim
     * starts playback, and anything else, including a failed request, reports a denial with the
     * server message or a fallback.
     */
    private suspend fun takeOverPlayback(): Boolean {
        if (!carAccount.synchronize(force = true)) return false
        synchronizeAccount()
        val cookieSnapshot = accountCookie ?: return false
        val epochSnapshot = accountEpoch
        val preferences = getSharedPreferences("obg_playback_session", Context.MODE_PRIVATE)
        val sessionId = preferences.getString("session_id", null) ?: return false
        val claim = api.playbackClaim(
            sessionId,
            Build.MANUFACTURER + " " + Build.MODEL,
            takeOver = true,
            cookie = cookieSnapshot
        ).getOrNull()
        if (accountCookie != cookieSnapshot || accountEpoch != epochSnapshot) return false
        if (claim?.allowed == true) {
            policyPlayer?.play()
            return true
        }
        policyPlayer?.sessionDenied(claim?.message ?: "Wiedergabe konnte nicht übernommen werden.")
        return false
    }

    /**
     * The playlist label prefers feedback, then the playlist title, then the default; a playlist
     * titled "Favoriten" gives "Zu Favoriten". Both the custom layout and the media button
     * preferences get the same two buttons, add first.
     */
    private fun updateCarPlaylistAction(
        playlist: CarNode? = null,
        feedback: String? = null,
    ) {
        val takeOver = CommandButton.Builder(CommandButton.ICON_PLAY)
            .setIconResId(android.R.drawable.ic_media_play)
            .setDisplayName("Hier übernehmen")
            .setSessionCommand(
                SessionCommand(CarLibraryCallback.TAKE_OVER, Bundle.EMPTY),
            )
            .build()
        val addToPlaylist = CommandButton.Builder(CommandButton.ICON_PLAYLIST_ADD).setIconResId(
            android.R.drawable.ic_input_add,
        ).setDisplayName(
            feedback ?: playlist?.let { "Zu ${it.title}" } ?: "Zu Playlist hinzufügen",
        ).setEnabled(true).setSessionCommand(
            SessionCommand(CarLibraryCallback.SAVE_TO_PLAYLIST, Bundle.EMPTY),
        ).build()
        mediaSession?.setCustomLayout(
            listOf(addToPlaylist, takeOver),
        )
        mediaSession?.setMediaButtonPreferences(
            listOf(addToPlaylist, takeOver),
        )
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        CarBrowseDiagnostics.routed()
        // Every connecting controller triggers an account check so it is served with the current
        // cookie.
        synchronizeAccount()
        return mediaSession
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        policyPlayer
            ?.takeIf { !it.isAdvertising && !it.hasPendingSelection }
            ?.let { mediaSession?.player?.let { player -> snapshot.save(player, accountCookie) } }
        // The default task-removed handling is skipped while a focus resume is pending, so the
        // service stays around to resume.
        if (audioFocus?.state?.resumePending != true) super.onTaskRemoved(rootIntent)
    }

    /**
     * Receivers, callbacks, the coroutine scope and queued main-thread work are stopped first so
     * nothing runs against a released player; the snapshot is then saved before the player and
     * session are released.
     */
    override fun onDestroy() {
        unregisterReceiver(noisy)
        audioFocus?.close()
        audioFocus = null
        NativeCarPlayback.detach(this)
        libraryCallback?.close()
        libraryCallback = null
        serviceScope.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        fastPrefs.unregisterOnSharedPreferenceChangeListener(sessionListener)
        mediaSession?.let { session ->
            policyPlayer
                ?.takeIf { !it.isAdvertising && !it.hasPendingSelection }
                ?.let { snapshot.save(session.player, accountCookie) }
            session.player.release()
            session.release()
        }
        mediaSession = null
        policyPlayer = null
        PlaybackStatus.state.value = AdPlaybackState()
        super.onDestroy()
    }

    /**
     * On a cookie or epoch change the player, snapshot and library are all reset so nothing from
     * the old account carries over; the header is rewritten either way.
     */
    private fun synchronizeAccount() {
        val cookie = fastPrefs.getString("session_cookie", null)
        val epoch = fastPrefs.getLong("session_epoch", 0L)
        if (cookie != accountCookie || epoch != accountEpoch) {
            accountCookie = cookie
            accountEpoch = epoch
            policyPlayer?.accountChanged()
            snapshot.clear()
            libraryCallback?.accountChanged()
        }
        applySessionHeader()
    }

    /**
     * A null or blank cookie gives an empty map, which clears the Cookie header for requests made
     * after this call.
     */
    private fun applySessionHeader() {
        httpFactory?.setDefaultRequestProperties(
            fastPrefs.getString("session_cookie", null)
                ?.takeIf { it.isNotBlank() }
                ?.let { mapOf("Cookie" to it) }
                .orEmpty()
        )
    }
}
