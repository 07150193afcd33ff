/*
 * Keeps an Android foreground service, media session and media notification in step with playback
 * that runs in a web page, so that lock-screen, headset and notification controls reach the page.
 * The page's state arrives as JSON through receive or a STATE intent and flows through update,
 * which refreshes metadata, artwork, playback state, the notification and a partial wake lock.
 * User commands go back to the page as script strings handed to WebPlaybackHost.evaluate. A
 * repeating tick asks the page to report, renews or releases the wake lock, and stops the service
 * after 30 seconds with neither playback nor an interruption. The companion's single instance
 * reference lets other code reach the running service directly.
 */
package com.telmetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.graphics.drawable.toBitmap

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target

import org.json.JSONObject

class WebPlaybackService : Service() {
    private lateinit var session: MediaSession
    private var wake: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last "intended" flag from the page; update sets it first because the handoff and interrupted
     * logic read it.
     */
    private var intended = false
    private var title = "OBG STREAM"
    private var artist = ""
    private var artworkUrl = ""
    private var artwork: Bitmap? = null
    private var artworkRequest: Disposable? = null
    private var duration = 0L
    private var position = 0L
    private var canSkip = false
    private var canSeek = false
    private var active = false
    private var interrupted = false
    private var interruptedAt = 0L
    private var pendingWebRequest: String? = null
    /**
     * Elapsed-realtime deadline until which the wake lock is kept after playback stops
     * unexpectedly; appliedHandoffUntil records which deadline the lock was last acquired for, so
     * it is not acquired again on every call.
     */
    private var handoffUntil = 0L
    private var appliedHandoffUntil = 0L
    private var wakeRenewedAt = 0L
    /**
     * Zero while playing or interrupted, otherwise the time the idle spell began.
     */
    private var idleSince = 0L
    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) pauseByUser()
        }
    }
    /**
     * Runs every 1.5 s on the main looper. The first idle tick only stamps idleSince, so the
     * service stops at the first tick more than 30 s later, about 21 ticks on, and does not repost
     * itself.
     */
    private val tick = object : Runnable {
        override fun run() {
            WebPlaybackHost.evaluate("window.__obgAndroidV64?.report();")
            updateWakeLock()
            if (active || interrupted) {
                idleSince = 0L
            } else if (idleSince == 0L) {
                idleSince = SystemClock.elapsedRealtime()
            } else if (SystemClock.elapsedRealtime() - idleSince > 30_000L) {
                stopSelf()
                return
            }
            handler.postDelayed(this, 1_500L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        WebPlaybackHost.playbackServiceActive = true
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "OBG STREAM Wiedergabe", NotificationManager.IMPORTANCE_LOW)
        )
        // The session is built before startForeground because notification() reads its token.
        session = MediaSession(this, "OBG STREAM Handy").apply {
            setSessionActivity(openApp())
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = playByUser()
                override fun onPause() = pauseByUser()
                override fun onStop() { pauseByUser(); stopSelf() }
                override fun onSkipToNext() { WebPlaybackHost.evaluate("window.__obgAndroidV64?.skip(1);") }
                override fun onSkipToPrevious() { WebPlaybackHost.evaluate("window.__obgAndroidV64?.skip(-1);") }
                override fun onSeekTo(pos: Long) {
                    // Clamps to 0..864,000,000 ms and sends seconds, so 90500 ms becomes 90.5.
                    if (canSeek) WebPlaybackHost.evaluate("window.__obgAndroidV64?.seek(${pos.coerceIn(0L, 864_000_000L) / 1_000.0});")
                }
            })
            isActive = true
        }
        wake = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "OBG:WebPlayback"
        ).apply { setReferenceCounted(false) }
        // Must follow soon after startForegroundService, or the system treats the service as
        // failing to enter the foreground.
        startForeground(ID, notification())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must declare whether it is exported.
            registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        }
        // Published only after setup, so companion calls never reach a half-built service.
        instance = this
        handler.post(tick)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            STATE -> intent.getStringExtra("state")?.let {
                runCatching { update(JSONObject(it)) }
            }
            // A request id goes through requestWebPlay; without one, play is asked of the page
            // directly.
            PLAY -> intent.getStringExtra("request_id")?.let(::requestWebPlay) ?: playByUser()
            PAUSE -> pauseByUser()
            STOP -> { pauseByUser(); stopSelf() }
            NEXT -> if (canSkip) WebPlaybackHost.evaluate("window.__obgAndroidV64?.skip(1);")
            PREV -> if (canSkip) WebPlaybackHost.evaluate("window.__obgAndroidV64?.skip(-1);")
        }
        // The system does not recreate the service after killing it; the page restarts it through
        // receive.
        return START_NOT_STICKY
    }

    /**
     * Fields are read from JSON with defaults, so missing keys count as false, zero or blank, and
     * a missing title falls back to "OBG STREAM".
     */
    private fun update(state: JSONObject) {
        intended = state.optBoolean("intended")
        val nextTitle = state.optString("title").trim().take(180).ifBlank { "OBG STREAM" }
        val nextArtist = state.optString("artist").trim().take(180)
        // Seconds capped at 864,000 and stored as milliseconds, so 215.5 becomes 215500.
        val nextDuration = (state.optDouble("duration", 0.0).coerceIn(0.0, 864_000.0) * 1_000).toLong()
        // Compared before the fields are overwritten so metadata is pushed to the session only
        // when something changed.
        val metadataChanged = title != nextTitle || artist != nextArtist || duration != nextDuration
        title = nextTitle
        artist = nextArtist
        duration = nextDuration
        val artworkChanged = updateArtwork(state.optString("artwork"))
        if (artworkChanged || metadataChanged) publishMetadata()
        canSkip = state.optBoolean("canSkip")
        canSeek = state.optBoolean("canSeek")
        position = (state.optDouble("position", 0.0).coerceIn(0.0, 864_000.0) * 1_000).toLong()
        val userPaused = state.optBoolean("userPaused")
        val nextActive = state.optBoolean("active")
        // Computed before active is overwritten, so it is true only on the inactive-to-active
        // edge.
        val becameActive = nextActive && !active
        val blocked = state.optBoolean("blocked") || state.optBoolean("focusInterrupted")
        // Any explicit reason for silence clears the grace period. Otherwise a drop from active to
        // inactive while still intended starts a 15 s grace; an already-inactive report keeps the
        // existing deadline.
        if (nextActive || userPaused || !intended || blocked) {
            handoffUntil = 0L
        } else if (active) {
            handoffUntil = SystemClock.elapsedRealtime() + HANDOFF_GRACE_MS
        }
        active = nextActive
        // A granted request waits until the page reports playback.
        if (active) pendingWebRequest = null
        // Intended but silent and not paused by the user, which keeps the notification ongoing
        // with a pause button.
        interrupted = !active && intended && !userPaused
        // When web playback starts while car playback is connected, the car side is paused, and a
        // widget driving native playback hands the widget back to the page.
        if (becameActive && NativeCarPlayback.state.value.connected) NativeCarPlayback.pause()
        if (becameActive) WidgetPlayback.yieldToWeb()
        publish()
        PlaybackWidget.updateWebStatus(this, state)
    }

    /**
     * Returns true only when the accepted URL differs from the current one; a URL over 1,200
     * characters or failing both checks is treated as empty, which clears the artwork.
     */
    private fun updateArtwork(raw: String): Boolean {
        val url = raw.takeIf {
            it.length <= 1_200 &&
                (OBGWebPortalPolicy.isAllowedInternalUrl(it) || trustedObgUri(it))
        }.orEmpty()
        if (url == artworkUrl) return false
        // The previous load is cancelled and the old bitmap dropped before the new one starts.
        artworkRequest?.dispose()
        artworkUrl = url
        artwork = null
        artworkRequest = url.takeIf { it.isNotBlank() }?.let { safeUrl ->
            Coil.imageLoader(this).enqueue(
                ImageRequest.Builder(this).data(safeUrl).size(384).allowHardware(false)
                    .target(object : Target {
                        override fun onStart(placeholder: Drawable?) = Unit
                        override fun onSuccess(result: Drawable) {
                            // Ignores a load that finished after the URL changed, so stale artwork
                            // never replaces newer state.
                            if (artworkUrl != safeUrl) return
                            artwork = result.toBitmap()
                            publishMetadata()
                            getSystemService(NotificationManager::class.java).notify(ID, notification())
                        }
                        override fun onError(error: Drawable?) = Unit
                    }).build()
            )
        }
        return true
    }

    private fun publishMetadata() {
        val metadata = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
        artwork?.let { metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, it) }
        session.setMetadata(metadata.build())
    }

    /**
     * Playing holds a 10-minute timed lock, re-acquired once more than 5 minutes old or when
     * leaving a handoff. During a handoff the lock is acquired for the time left, for example 9 s
     * with 9 s to go. Otherwise a held lock is released.
     */
    private fun updateWakeLock() {
        val lock = wake ?: return
        val now = SystemClock.elapsedRealtime()
        if (active) {
            if (!lock.isHeld || appliedHandoffUntil != 0L ||
                now - wakeRenewedAt > WAKE_RENEW_MS
            ) {
                // Timed lock, renewed well before it runs out while playback stays active.
                lock.acquire(WAKE_ACTIVE_MS)
                wakeRenewedAt = now
                appliedHandoffUntil = 0L
            }
        } else if (now < handoffUntil) {
            val remaining = handoffUntil - now
            if (!lock.isHeld || appliedHandoffUntil != handoffUntil) {
                lock.acquire(remaining)
                appliedHandoffUntil = handoffUntil
            }
        } else if (lock.isHeld) {
            lock.release()
        }
    }

    private fun publish() {
        updateWakeLock()
        // Play, pause and stop are always offered; skip and seek follow what the page last
        // reported.
        var actions = PlaybackState.ACTION_PLAY or
            PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_STOP
        if (canSkip) {
            actions = actions or
                PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS
        }
        if (canSeek) actions = actions or PlaybackState.ACTION_SEEK_TO
        // Speed 1 while playing lets controllers advance the position themselves; 0 freezes it
        // while paused.
        session.setPlaybackState(
            PlaybackState.Builder().setActions(actions).setState(
                if (active) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                position,
                if (active) 1f else 0f
            ).build()
        )
        getSystemService(NotificationManager::class.java).notify(ID, notification())
        // The home-screen widget mirrors the same state, with the page's meter while it plays.
        PlaybackWidget.update(this, title, artist, artwork, active, canSkip)
        PlaybackWidget.startMeter(this, WebPlaybackHost.view)
    }

    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 641, Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * The request code comes from the action string, so each button keeps its own PendingIntent
     * and FLAG_UPDATE_CURRENT refreshes only that one.
     */
    private fun action(id: String): PendingIntent = PendingIntent.getService(
        this, id.hashCode(),
        Intent(this, WebPlaybackService::class.java).setAction(id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * The small icon, title and artist fallback make the notification usable before any page state
     * arrives.
     */
    private fun notification(): Notification {
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(artist.ifBlank { "OBG STREAM" })
            .setLargeIcon(artwork)
            .setContentIntent(openApp())
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(active || interrupted)
        if (canSkip) builder.addAction(
            android.R.drawable.ic_media_previous,
            "Zurück",
            action(PREV)
        )
        builder.addAction(
            if (active || interrupted) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            if (active || interrupted) "Pause" else "Abspielen",
            action(if (active || interrupted) PAUSE else PLAY)
        )
        if (canSkip) builder.addAction(android.R.drawable.ic_media_next, "Weiter", action(NEXT))
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Beenden", action(STOP))
        // With skipping the actions are previous, play/pause, next and stop, and the compact view
        // shows the first three; without it only play/pause at index 0 is shown.
        val compact = if (canSkip) intArrayOf(0, 1, 2) else intArrayOf(0)
        val style = Notification.MediaStyle().setMediaSession(session.sessionToken)
            .setShowActionsInCompactView(*compact)
        return builder.setStyle(style).build()
    }

    private fun answerWebRequest(requestId: String, allowed: Boolean) {
        WebPlaybackHost.evaluate(
            "window.__obgAndroidV64?.grantPlay(" +
                JSONObject.quote(requestId) + "," + allowed + ");"
        )
    }

    private fun requestWebPlay(requestId: String) {
        pendingWebRequest = requestId
        answerWebRequest(requestId, true)
    }

    /**
     * Clears local state before telling the page, so the published state shows paused at once
     * instead of waiting for the next report.
     */
    private fun pauseByUser() {
        pendingWebRequest?.let { answerWebRequest(it, false) }
        pendingWebRequest = null
        active = false
        interrupted = false
        handoffUntil = 0L
        WebPlaybackHost.evaluate("window.__obgAndroidV64?.userPause();")
        publish()
    }

    private fun playByUser() {
        WebPlaybackHost.evaluate("window.__obgAndroidV64?.userPlay();")
    }

    /**
     * The instance is cleared and the tick removed before the session is released, so neither
     * companion calls nor the tick reach a released session.
     */
    override fun onDestroy() {
        artworkRequest?.dispose()
        artworkUrl = ""
        instance = null
        unregisterReceiver(noisy)
        handler.removeCallbacksAndMessages(null)
        session.release()
        wake?.takeIf { it.isHeld }?.release()
        WebPlaybackHost.playbackServiceActive = false
        WebPlaybackHost.destroyIfDetached()
        PlaybackWidget.clear(this)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "obg_web_playback_v64"
        private const val ID = 6401
        private const val STATE = "web.state"
        private const val PLAY = "web.play"
        private const val PAUSE = "web.pause"
        private const val STOP = "web.stop"
        private const val NEXT = "web.next"
        private const val PREV = "web.previous"
        private const val HANDOFF_GRACE_MS = 15_000L
        private const val WAKE_ACTIVE_MS = 10 * 60_000L
        private const val WAKE_RENEW_MS = WAKE_ACTIVE_MS / 2L
        private var instance: WebPlaybackService? = null

        /**
         * A running service takes the state directly. Without one, the service is started only for
         * active playback; if the start is refused, the page is paused rather than playing with no
         * foreground service.
         */
        fun receive(context: Context, data: JSONObject) {
            instance?.let { it.update(data); return }
            if (!data.optBoolean("active")) return
            try {
                context.startForegroundService(
                    Intent(context, WebPlaybackService::class.java)
                        .setAction(STATE).putExtra("state", data.toString())
                )
            } catch (_: RuntimeException) {
                // The service could not be started; pause web playback instead.
                WebPlaybackHost.evaluate("window.__obgAndroidV64?.userPause();")
            }
        }

        /**
         * Pauses the page and then stops, the same as the notification's stop action.
         */
        fun relinquish() {
            instance?.apply { pauseByUser(); stopSelf() }
        }

        /**
         * Returns a one-line summary of the running service's flags, or a fixed text when none is
         * running.
         */
        fun diagnostic(): String {
            val current = instance ?: return "Dienst inaktiv"
            return buildString {
                append("aktiv=").append(current.active)
                append(", unterbrochen=").append(current.interrupted)
                append(", Fokus=WebView")
                append(", StartWarten=").append(current.pendingWebRequest != null)
            }
        }

        /**
         * Clears the flags without sending any script, then stops the service.
         */
        fun hostGone() {
            instance?.apply {
                active = false
                interrupted = false
                stopSelf()
            }
        }

        fun userPaused() { instance?.pauseByUser() }

        fun request(context: Context, id: String) {
            // Only 1 to 80 lowercase letters, digits or hyphens are accepted; other ids are
            // dropped silently.
            if (!id.matches(Regex("[a-z0-9-]{1,80}"))) return
            instance?.let { it.requestWebPlay(id); return }
            // If no service is running, one is started with the id, and onStartCommand routes it
            // to requestWebPlay. A refused start is answered to the page as denied.
            try {
                context.startForegroundService(
                    Intent(context, WebPlaybackService::class.java)
                        .setAction(PLAY).putExtra("request_id", id)
                )
            } catch (_: RuntimeException) {
                WebPlaybackHost.evaluate("window.__obgAndroidV64?.grantPlay(" + JSONObject.quote(id) + ",false);")
            }
        }
    }
}
