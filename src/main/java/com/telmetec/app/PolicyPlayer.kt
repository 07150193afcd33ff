/*
 * Wraps an ExoPlayer in a Media3 forwarding player that plays a queued track only after the server
 * admits it. For restricted free accounts it slots required ad spots in between tracks, and it
 * clips signed-out or unentitled tracks to a 30-second preview. Each controller command runs
 * through action(), which serializes the work on a Mutex in the given scope and skips it once
 * ownerEpoch has moved on. select() is the central path: it claims a playback slot, refreshes the
 * policy, asks for admission and loads the item, while beginAds, loadSpot and finishSpot run an ad
 * block and then return to the pending selection. getState() rebuilds the exposed playlist,
 * commands and error from this shared state, and two background loops adjust the preview volume
 * and sample heard time for periodic progress reports.
 */
package com.telmetec.app

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * cookie() yields the current account credential, and null or blank means signed out;
 * saveSelection persists the queue, index and position so a selection survives ads or restarts.
 */
@OptIn(UnstableApi::class)
internal class PolicyPlayer(
    private val engine: ExoPlayer,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val cookie: () -> String?,
    private val sessionId: String,
    private val deviceName: String,
    private val saveSelection: (List<MediaItem>, Int, Long) -> Unit,
) : ForwardingSimpleBasePlayer(engine) {
    /**
     * Position is in milliseconds; a Selection is held in pending while admission or an ad block
     * is still outstanding.
     */
    private data class Selection(val items: List<MediaItem>, val index: Int, val position: Long)
    /**
     * Serializes every action block, so the suspend steps of one command never interleave with
     * those of another.
     */
    private val mutex = Mutex()
    private var queue: List<MediaItem> = emptyList()
    private var index = 0
    private var repeat = Player.REPEAT_MODE_OFF
    private var shuffle = false
    /**
     * Created lazily per account and owner epoch in refreshPolicy, and reset to null on account
     * change or session denial.
     */
    private var policy: FreePolicyClient? = null
    /**
     * Accumulates listened time from samples; select replaces it only when a different item is
     * loaded.
     */
    private var clock = HeardTime()
    /**
     * Set when an ad block starts and cleared only once select commits a track; ad is the spot
     * currently loaded in the engine.
     */
    private var adBlocked = false
    private var ad: StreamAd? = null
    /**
     * Completion key for the current spot, kept after a failed finishSpot so the retry sends the
     * same key.
     */
    private var adCompletion: String? = null
    private var streamSent = false
    /**
     * Guards against queueing more than one end handling per STATE_ENDED; it is reset whenever a
     * track or spot is loaded.
     */
    private var endQueued = false
    private var lastReport = 0L
    private var tickQueued = false
    /**
     * True only after select committed the current engine item; progress reports, ticks and end
     * handling all require it.
     */
    private var authorized = false
    private var pending: Selection? = null
    private var pendingResume = false
    /**
     * Exposed by getState as STATE_IDLE with this player error, which overrides the engine's own
     * state.
     */
    private var admissionError: PlaybackException? = null
    /**
     * The user's play intent; it survives focus interruptions so resumeAudioFocus can restart
     * playback.
     */
    private var wantsPlay = false
    private var focusInterrupted = false
    /**
     * Bumped by every pause, focus loss, account change and session denial; a queued play request
     * carrying an older value does nothing.
     */
    private var playIntentEpoch = 0L
    /**
     * The volume the controller asked for; the engine volume is this value times the preview gain.
     */
    private var requestedVolume = engine.volume
    /**
     * Prefixes the MediaItemData uids, so a replaced queue gets fresh uids even at the same
     * positions.
     */
    private var queueEpoch = 0L
    /**
     * Bumped on account change or session denial; action blocks queued under an older value are
     * skipped, and network steps compare against it after each call.
     */
    private var ownerEpoch = 0L
    val hasPendingSelection: Boolean
        get() = pending != null
    /**
     * Hooks supplied by the host; the defaults grant audio focus, do nothing on pause and treat no
     * request as isCarPlayRequest.
     */
    var acquireAudioFocus: () -> Boolean = { true }
    var onExplicitPause: () -> Unit = {}
    var isCarPlayRequest: () -> Boolean = { false }
    /**
     * Signed-out users are never restricted; a signed-in user counts as restricted until a policy
     * state says otherwise. For example, with a cookie and policy still null, null != false makes
     * this true.
     */
    private val restricted
        get() = !cookie().isNullOrBlank() && policy?.state?.restricted != false

    init {
        scope.launch {
            while (true) {
                // Polling every 50 ms lets the preview gain follow the playback position smoothly.
                delay(50)
                updatePreviewVolume()
            }
        }
        engine.addListener(object : Player.Listener {
            // Sampling on each play/pause edge splits heard time into intervals at the exact
            // transition.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Werbezeit zählt nicht als Hörzeit des Songs.
                if (ad == null) clock.sample(engine.currentPosition, SystemClock.elapsedRealtime(), isPlaying)
            }
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Seeks and jumps go to discontinuity so the skipped span is not counted as heard
                // time.
                clock.discontinuity(newPosition.positionMs, SystemClock.elapsedRealtime(), engine.isPlaying)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && !endQueued) {
                    endQueued = true
                    // The spot is captured now so the queued handler finishes a spot only if that
                    // same spot is still current when it runs.
                    val ended = ad
                    action { this@PolicyPlayer.onPlaybackStateChanged(ended) }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Dropping authorization makes the next prepare or play go back through select for
                // fresh admission.
                engine.pause()
                authorized = false
                publish("Wiedergabe unterbrochen. Bitte erneut versuchen.")
            }
        })
        scope.launch {
            while (true) {
                delay(1_000)
                if (ad == null && authorized) {
                    clock.sample(engine.currentPosition, SystemClock.elapsedRealtime(), engine.isPlaying)
                    // Example: last report at 10_000 ms and now 15_000 ms gives a 5_000 ms gap, so
                    // a tick is queued; tickQueued keeps at most one waiting at a time.
                    if (!tickQueued && engine.isPlaying && SystemClock.elapsedRealtime() - lastReport >= 5_000) {
                        tickQueued = true
                        action { reportQueuedTick() }
                    }
                }
            }
        }
    }

    /**
     * Pauses synchronously outside the mutex. With resumeAllowed true, wantsPlay is kept so
     * resumeAudioFocus can resume.
     */
    fun interruptAudioFocus(resumeAllowed: Boolean = true) {
        // Noch nicht ausgeführte Wiedergabeanfragen werden damit ungültig.
        playIntentEpoch++
        focusInterrupted = true
        if (!resumeAllowed) wantsPlay = false
        engine.pause()
        invalidateState()
    }

    /**
     * Pauses at once, before any queued work, and returns a future that completes after the
     * progress report has run.
     */
    fun pauseImmediately(): ListenableFuture<*> {
        playIntentEpoch++
        wantsPlay = false
        onExplicitPause()
        engine.pause()
        invalidateState()
        return action { reportProgress() }
    }

    fun resumeAudioFocus() {
        focusInterrupted = false
        invalidateState()
        // Goes through play() so the request passes through handleSetPlayWhenReady and its
        // admission path again.
        if (wantsPlay) play()
    }

    /**
     * Does nothing while focus is interrupted; the intent stays in wantsPlay. A refused focus
     * request leaves the engine paused and publishes a message.
     */
    private fun playEngine() {
        if (focusInterrupted) return
        if (acquireAudioFocus()) {
            engine.play()
        } else {
            publish("Wiedergabe pausiert: Android hat die Audiofreigabe noch nicht erteilt.")
            invalidateState()
        }
    }

    /**
     * True for a signed-in user whose current item is clipped at 30 s, as select does for
     * exclusive tracks without rights; signed-out clips return false here.
     */
    private fun isPremiumPreview(): Boolean {
        return !cookie().isNullOrBlank()
            && engine.currentMediaItem?.clippingConfiguration?.endPositionMs == 30_000L
    }

    val isAdvertising: Boolean
        get() = adBlocked || ad != null

    /**
     * Resets all playback, queue, policy and ad state for the new account; bumping ownerEpoch
     * drops every action queued for the old one.
     */
    fun accountChanged() {
        playIntentEpoch++
        onExplicitPause()
        focusInterrupted = false
        admissionError = null
        ownerEpoch++
        engine.stop(); engine.clearMediaItems(); engine.setPlaybackSpeed(1f)
        queue = emptyList(); queueEpoch++; index = 0; policy = null; authorized = false; wantsPlay = false
        pending = null
        adBlocked = false; ad = null; adCompletion = null; endQueued = false; tickQueued = false; clock = HeardTime()
        updatePreviewVolume()
        // With policy now null, restricted here is true exactly when the new account is signed in.
        PlaybackStatus.state.value = AdPlaybackState(restricted = restricted)
        invalidateState()
    }

    /**
     * Keeps the queue but drops admission and the policy, so the next play must claim and be
     * admitted again.
     */
    fun sessionDenied(message: String) {
        playIntentEpoch++
        onExplicitPause()
        ownerEpoch++
        engine.pause()
        authorized = false; policy = null; tickQueued = false; publish(message)
        invalidateState()
    }

    /**
     * Loads the saved item into the engine without preparing it. items must yield a non-empty
     * queue, because coerceIn on an empty index range throws.
     */
    fun restore(items: List<MediaItem>, startIndex: Int, position: Long) {
        queue = normalize(items); index = startIndex.coerceIn(queue.indices)
        queueEpoch++
        engine.setMediaItem(queue[index], position.coerceAtLeast(0))
        updatePreviewVolume(); publish(); invalidateState()
    }

    /**
     * Keeps at most 500 items and throws for any item without a URI or outside the trusted
     * origins. Signed-out items are clipped to 30 s; for signed-in secure-stream URLs the
     * playback_session parameter is rebuilt with this sessionId, and every other parameter keeps
     * all its values.
     */
    private fun normalize(items: List<MediaItem>): List<MediaItem> {
        return items.take(500).map { item ->
            val url = requireNotNull(item.localConfiguration?.uri)
            requireTrustedMedia(url)
            item.buildUpon().apply {
                if (cookie().isNullOrBlank()) setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder().setEndPositionMs(30_000L).build(),
                )
                // Vorhandene playback_session durch die eigene Sitzung ersetzen.
                else if (url.path?.endsWith("/api/secure-stream.php") == true) {
                    val tokenless = url.buildUpon().clearQuery().apply {
                        url.queryParameterNames.filter { it != "playback_session" }.forEach { name ->
                            url.getQueryParameters(name).forEach { appendQueryParameter(name, it) }
                        }
                    }
                    setUri(tokenless.appendQueryParameter("playback_session", sessionId).build())
                }
            }.build()
        }
    }

    /**
     * Requires https, no user info, and a host and port matching the site or media origin, where a
     * missing port counts as 443. Example: a URL on port 8443 checked against a site URL without a
     * port compares 8443 with 443 and is rejected.
     */
    private fun requireTrustedMedia(uri: Uri) {
        val site = Uri.parse(AppConfig.BASE_URL)
        val media = Uri.parse(AppConfig.MEDIA_URL)
        val port = if (uri.port >= 0) uri.port else 443
        val expectedPort = if (site.port >= 0) site.port else 443
        val currentOrigin = uri.host.equals(site.host, true) && port == expectedPort
        // The media origin is accepted only on its port and under its path (/stream/).
        val staticOrigin = uri.host.equals(media.host, true) && port == (if (media.port >= 0) media.port else 443)
            && uri.path.orEmpty().startsWith(media.path.orEmpty())
        require(uri.scheme == "https" && uri.userInfo == null && (currentOrigin || staticOrigin)) {
            "Audioadresse gehört nicht zum Klangfabrik-Streamingdienst."
        }
    }

    /**
     * An error message sets admissionError. Otherwise the error is cleared only when loading or
     * authorized, so a plain publish() while unauthorized keeps the previous error visible.
     */
    private fun publish(error: String? = null, loading: Boolean = false) {
        if (error != null) {
            admissionError = PlaybackException(error, null, PlaybackException.ERROR_CODE_REMOTE_ERROR)
        } else if (loading || authorized) {
            admissionError = null
        }
        val state = policy?.state
        PlaybackStatus.state.value = AdPlaybackState(
            loading,
            ad,
            completedSinceLastAd = state?.completed ?: 0,
            skipsUsed = state?.skips ?: 0,
            spotsRemaining = state?.adRemaining ?: 0,
            restricted = restricted,
            message = error,
        )
    }

    internal fun updatePreviewVolume() {
        val fullTrack = !cookie().isNullOrBlank() && !isPremiumPreview()
        // Signed-in full tracks, ads and an empty engine play at full gain; previews take their
        // gain from PreviewEnvelope using position and duration.
        val preview = if (fullTrack || ad != null || engine.currentMediaItem == null) 1f
        else PreviewEnvelope.gain(engine.currentPosition, engine.duration)
        // Nur echte Änderungen anwenden.
        val target = requestedVolume * preview
        // Example: requested 0.8 and preview gain 0.5 give 0.4; differences under 0.001 are not
        // written back.
        if (abs(engine.volume - target) > 0.001f) engine.volume = target
    }

    /**
     * Restarts at 0 after the item ended, or when a preview has already reached its 30 s limit.
     */
    private fun resumePosition(): Long = if (engine.playbackState == Player.STATE_ENDED ||
        (cookie().isNullOrBlank() || isPremiumPreview()) && engine.currentPosition >= 30_000L
    ) 0L else engine.currentPosition

    override fun getState(): SimpleBasePlayer.State {
        val base = super.getState()
        // Reports the requested volume, not the attenuated engine volume, so controllers do not
        // see the preview fade.
        val state = base.buildUpon().setVolume(requestedVolume)
        // While focus is interrupted and play is still wanted, controllers see playWhenReady as
        // true with a transient suppression reason.
        if (focusInterrupted && wantsPlay) {
            state.setPlayWhenReady(true, Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS)
                .setPlaybackSuppressionReason(Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS)
        }
        admissionError?.let { state.setPlaybackState(Player.STATE_IDLE).setPlayerError(it) }
        val built = state.build()
        // Speed and skip commands are stripped and then added back only for a signed-in,
        // unrestricted user with no ad playing. Next is offered only if another item follows or
        // repeat-all is on.
        val commands = built.availableCommands.buildUpon()
            .remove(Player.COMMAND_SET_SPEED_AND_PITCH)
            .remove(Player.COMMAND_SEEK_TO_NEXT)
            .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        if (!restricted && !cookie().isNullOrBlank() && ad == null) {
            commands.add(Player.COMMAND_SET_SPEED_AND_PITCH)
            if (index + 1 < queue.size || repeat == Player.REPEAT_MODE_ALL) {
                commands.add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            }
            commands.add(Player.COMMAND_SEEK_TO_PREVIOUS).add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        }
        // During an ad block, seeking, queue editing and mode changes are removed, and the
        // engine's single item is exposed in place of the queue.
        if (adBlocked || ad != null) {
            commands.remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            commands.remove(Player.COMMAND_SEEK_BACK)
            commands.remove(Player.COMMAND_SEEK_FORWARD)
            commands.remove(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
            commands.remove(Player.COMMAND_SET_MEDIA_ITEM)
            commands.remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
            commands.remove(Player.COMMAND_SET_REPEAT_MODE)
            commands.remove(Player.COMMAND_SET_SHUFFLE_MODE)
            return built.buildUpon()
                .setAvailableCommands(commands.build())
                .build()
        }
        if (queue.isEmpty()) {
            return built.buildUpon().setAvailableCommands(commands.build()).build()
        }
        commands.add(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
        // Each entry's uid is the queue epoch plus its position. Only the current entry carries
        // seekability, tracks and duration, converted from ms to µs (180_000 ms becomes
        // 180_000_000 µs).
        val playlist = queue.mapIndexed { position, source ->
            val data = SimpleBasePlayer.MediaItemData.Builder("$queueEpoch:$position").setMediaItem(source).setIsSeekable(
                position == index && engine.isCurrentMediaItemSeekable,
            ).setDurationUs(if (position == index && engine.duration > 0) engine.duration * 1_000 else C.TIME_UNSET)
            if (position == index) data.setTracks(engine.currentTracks)
            data.build()
        }
        return built.buildUpon()
            .setAvailableCommands(commands.build())
            .setPlaylist(playlist)
            .setCurrentMediaItemIndex(index)
            .setRepeatMode(repeat)
            .setShuffleModeEnabled(shuffle)
            .build()
    }

    override fun getPlaceholderState(suggestedPlaceholderState: SimpleBasePlayer.State): SimpleBasePlayer.State = getState()
    /**
     * Ignored while an ad is blocked or playing; an empty list clears the queue and drops
     * admission.
     */
    override fun handleSetMediaItems(items: List<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<*> = action {
        if (adBlocked || ad != null) return@action
        if (items.isEmpty()) { engine.stop(); engine.clearMediaItems(); queue = emptyList(); authorized = false; return@action }
        val prepared = normalize(items)
        val selected = startIndex.takeIf { it in prepared.indices } ?: 0
        // The play intent is taken from the engine unless focus is interrupted, in which case the
        // intent that was already recorded wins.
        wantsPlay = if (focusInterrupted) wantsPlay else engine.playWhenReady
        select(Selection(prepared, selected, startPositionMs.takeIf { it >= 0 } ?: 0L))
    }

    override fun handlePrepare(): ListenableFuture<*> = action {
        if (ad != null) {
            // Nach einem Medienfehler wird ein neuer Werbespot geladen statt des Songs.
            if (engine.playerError != null) loadSpot() else engine.prepare()
            return@action
        }
        // An unauthorized queue with nothing pending is re-admitted as a resume at
        // resumePosition().
        if (!authorized && pending == null && queue.isNotEmpty()) {
            select(Selection(queue, index, resumePosition()), resume = true)
        } else if (authorized) engine.prepare()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        // A pause is applied synchronously, before queueing, so it takes effect even while another
        // action holds the mutex.
        if (!playWhenReady) {
            playIntentEpoch++
            wantsPlay = false
            onExplicitPause(); engine.pause(); invalidateState()
        }
        // The epoch is read after any increment above, so a later pause or focus loss outdates
        // this request.
        val requestEpoch = playIntentEpoch
        // CarPlay bleibt ein Übernahmeanlass, darf aber nur den exakten Befehl freigeben.
        val carPlayEpoch: Long? = requestEpoch.takeIf { playWhenReady && isCarPlayRequest() }
        return action { handleSetPlayWhenReady(requestEpoch, playWhenReady, carPlayEpoch) }
    }

    private suspend fun handleSetPlayWhenReady(
        requestEpoch: Long,
        playWhenReady: Boolean,
        carPlayEpoch: Long?,
    ) {
        // A newer play/pause request supersedes this one.
        if (requestEpoch != playIntentEpoch) return

        // Runs under the mutex; a queued pause also flushes progress.
        if (!playWhenReady) {
            wantsPlay = false
            engine.pause()
            reportProgress()
            return
        }
        wantsPlay = true
        focusInterrupted = false
        admissionError = null
        // During ads, the slot is claimed again and the policy loaded if it is missing, because
        // the ad branches below use it.
        if (adBlocked || ad != null) {
            claimSlot(carPlayEpoch)
            if (policy == null) refreshPolicy()
        }
        when {
            // A leftover completion key means an earlier finishSpot failed, so it is retried with
            // the same key.
            adCompletion != null -> finishSpot()
            // With the block active but no usable spot loaded, the next spot is fetched if the
            // server already has the block running; otherwise a new block is started.
            adBlocked && (ad == null || engine.playerError != null) -> {
                if (policy?.state?.adInProgress == true) loadSpot()
                else beginAds()
            }

            ad != null -> {
                publish()
                playEngine()
            }

            // A selection that stopped at admission or ads is retried with its own resume flag.
            pending != null -> select(pending!!, pendingResume, carPlayEpoch)
            queue.isNotEmpty() ->
                select(Selection(queue, index, resumePosition()), true, carPlayEpoch)

            else -> Unit
        }
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> = action {
        if (adBlocked || ad != null || queue.isEmpty()) return@action
        // Restricted accounts cannot skip tracks; those commands are dropped silently.
        if (restricted && seekCommand in setOf(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)) return@action
        val target = mediaItemIndex.takeIf { it in queue.indices } ?: index
        val ms = positionMs.takeIf { it >= 0 } ?: 0L
        // A seek to another item is a new selection and goes through admission.
        if (target != index) { select(Selection(queue, target, ms)); return@action }
        // Re-admitting first may start ads, which is why the ad state is checked again before
        // seeking.
        if (!authorized) select(Selection(queue, index, engine.currentPosition), resume = true)
        // Flushes heard time up to the old position, so the jump is not counted as listening.
        if (adBlocked || ad != null) return@action; reportProgress()
        // Nur Vorwärtssprünge über 250 ms zählen; Rückwärts- und Mikro-Seeks bleiben folgenlos.
        if (restricted && ms > engine.currentPosition + 250) {
            val decision = policy!!.seek(); publish()
            // When ads are due, the seek target becomes the pending selection and playback resumes
            // there after the block; a refusal without ads due fails the action.
            if (!decision.allowed) { if (decision.due) { pending = Selection(queue, index, ms); beginAds(); return@action }; error("Spulen konnte nicht freigegeben werden.") }
        }
        // Die Vorschau darf nicht überschritten werden.
        val safe = if (!cookie().isNullOrBlank() && !isPremiumPreview()) ms else ms.coerceAtMost(30_000L)
        // Example: a signed-out seek to 45_000 ms lands at 30_000 ms.
        engine.seekTo(safe)
    }

    /**
     * Repeat and shuffle changes are accepted only for signed-in users outside an ad and are
     * otherwise ignored without error.
     */
    override fun handleSetRepeatMode(repeatMode: Int): ListenableFuture<*> = action { if (ad == null && !cookie().isNullOrBlank()) this.repeat = repeatMode }
    override fun handleSetShuffleModeEnabled(shuffleModeEnabled: Boolean): ListenableFuture<*> = action { if (ad == null && !cookie().isNullOrBlank()) shuffle = shuffleModeEnabled }
    /**
     * Queue edits always throw, so action pauses playback, drops admission and publishes the
     * message.
     */
    override fun handleAddMediaItems(index: Int, items: List<MediaItem>): ListenableFuture<*> = action { error("Werbung darf nicht in die Warteschlange eingefügt werden.") }
    override fun handleRemoveMediaItems(fromIndex: Int, toIndex: Int): ListenableFuture<*> = action { error("Werbung darf nicht entfernt werden.") }
    override fun handleReplaceMediaItems(fromIndex: Int, toIndex: Int, items: List<MediaItem>): ListenableFuture<*> = action { error("Werbung darf nicht ersetzt werden.") }
    override fun handleMoveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int): ListenableFuture<*> = action { error("Werbung darf nicht verschoben werden.") }
    /**
     * During an ad the spot stays loaded and only pauses; otherwise the engine stops and admission
     * is dropped.
     */
    override fun handleStop(): ListenableFuture<*> = action { wantsPlay = false; engine.pause(); reportProgress(); if (ad == null) { engine.stop(); authorized = false } }
    override fun handleSetVolume(volume: Float): ListenableFuture<*> = action { requestedVolume = volume.coerceIn(0f, 1f); updatePreviewVolume() }

    /**
     * The owner epoch is captured at enqueue time. The returned future always completes with null,
     * even on failure; errors reach controllers through publish and getState, not through the
     * future.
     */
    private fun action(block: suspend () -> Unit): ListenableFuture<*> {
        val result = SettableFuture.create<Void?>()
        val owner = ownerEpoch
        scope.launch {
            mutex.withLock {
                try {
                    // CancellationException from the guards is swallowed here, so a stale request
                    // ends without an error.
                    if (owner == ownerEpoch) block()
                } catch (cancelled: CancellationException) {
                    // Veraltete Anfrage: ohne Fehlermeldung verwerfen.
                } catch (error: Exception) {
                    if (owner == ownerEpoch) {
                        engine.pause(); authorized = false
                        publish(error.message ?: "Wiedergabe konnte nicht bestätigt werden.")
                    }
                } finally {
                    result.set(null)
                    invalidateState()
                }
            }
        }
        return result
    }

    private suspend fun refreshPolicy() {
        // Der Client bleibt nur gültig, solange Konto und Epoche unverändert sind.
        val owner = cookie() ?: return
        val epoch = ownerEpoch
        if (policy == null) policy = FreePolicyClient(api, owner) { cookie() == owner && epoch == ownerEpoch }
        policy!!.refresh(); publish()
    }

    private suspend fun claimSlot(carPlayEpoch: Long? = null) {
        val owner = cookie() ?: return
        val epoch = ownerEpoch
        // Nur eine ausdrückliche CarPlay-Anfrage darf den Hörslot eines anderen Geräts übernehmen.
        fun guard() {
            if (cookie() != owner || epoch != ownerEpoch || (carPlayEpoch != null && carPlayEpoch != playIntentEpoch)) {
                throw CancellationException("Sitzung oder Wiedergabeabsicht gewechselt")
            }
        }
        // Checked before and after each network call, because the account or play intent can
        // change while the call is suspended.
        guard()
        var claim = api.playbackClaim(sessionId, deviceName, false, owner).getOrThrow()
        guard()
        // A takeover claim is sent only after a conflict and only for a request marked by
        // isCarPlayRequest.
        if (!claim.allowed && claim.conflict != null && carPlayEpoch != null) {
            claim = api.playbackClaim(sessionId, deviceName, true, owner).getOrThrow(); guard()
        }
        if (!claim.allowed) error(claim.message ?: "Ein anderes Gerät hört gerade. Bitte die Wiedergabe hier übernehmen.")
    }

    /**
     * pending is stored first, so a failure at any later step leaves the selection for a retry.
     * The old item is reported before admission is dropped, and the current state is committed
     * only after the claim, policy, entitlement and admission all pass.
     */
    private suspend fun select(selection: Selection, resume: Boolean = false, carPlayEpoch: Long? = null) {
        pending = selection; pendingResume = resume
        engine.pause(); saveSelection(selection.items, selection.index, selection.position)
        if (authorized && ad == null) reportProgress()
        authorized = false; publish(loading = true)
        claimSlot(carPlayEpoch); refreshPolicy()
        val state = policy?.state
        val requested = selection.items[selection.index]
        val owner = cookie()
        val entitlementEpoch = ownerEpoch
        // Rights are fetched only for signed-in accounts that are not ad-free; a media id missing
        // from the map is not false, so that track plays in full.
        val exclusivePreview = if (owner.isNullOrBlank() || state?.adFreeAccount == true) false else {
            val rights = api.premiumExclusiveRights(owner).getOrThrow()
            if (cookie() != owner || ownerEpoch != entitlementEpoch) throw CancellationException("Konto gewechselt")
            // Exklusivmaterial ohne freigeschaltetes Recht wird auf die Vorschau gekappt.
            rights[requested.mediaId] == false
        }
        val item = if (exclusivePreview) {
            requested.buildUpon().setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setEndPositionMs(30_000L).build(),
            ).build()
        } else requested
        // Fortsetzen nur, wenn genau dieses Element bereits an derselben Position geladen ist.
        var sameItem = resume && queue.getOrNull(index)?.mediaId == item.mediaId
            && engine.currentMediaItem?.mediaId == item.mediaId
            && engine.currentMediaItem?.clippingConfiguration == item.clippingConfiguration
            && engine.playerError == null
            && engine.playbackState != Player.STATE_ENDED
            && abs(selection.position - engine.currentPosition) < 250L
        if (state?.restricted == true) {
            // Eine noch gültige Freigabe für genau diesen Titel wird fortgesetzt statt neu angefragt.
            val continuesExactAdmission = resume
                && state.track == item.mediaId && state.token.isNotBlank() && !state.ended && !state.adInProgress
            if (!continuesExactAdmission) {
                this.pending = selection
                // If the state already says ads are due, no start request is sent and the ad block
                // begins directly.
                val decision = state.takeIf { it.due } ?: policy!!.start(item.mediaId)
                publish()
                if (!decision.allowed || decision.due) {
                    if (decision.due) beginAds() else error("Song-Freigabe hat sich geändert. Bitte erneut versuchen.")
                    return
                }
            }
        }
        // Admission passed, so the queue, index and ad state are committed together.
        queue = selection.items; queueEpoch++; index = selection.index; pending = null; adBlocked = false; ad = null; adCompletion = null
        // Resuming the same item keeps its heard time and stream flag, so counting does not
        // restart.
        if (!sameItem) {
            clock = HeardTime()
            streamSent = false
        }
        lastReport = SystemClock.elapsedRealtime(); endQueued = false
        // Eingeschränkte und abgemeldete Wiedergabe läuft immer mit 1×.
        if (state?.restricted == true || cookie().isNullOrBlank()) engine.setPlaybackSpeed(1f)
        // An exclusive preview clamps the start position; for example, 45_000 ms becomes 30_000
        // ms.
        if (!sameItem) engine.setMediaItem(item, selection.position.coerceAtLeast(0).let { if (exclusivePreview) it.coerceAtMost(30_000L) else it })
        updatePreviewVolume()
        engine.prepare(); authorized = true; publish()
        if (wantsPlay) playEngine()
    }

    /**
     * Falls back to the current queue and position when nothing is pending. The selection is saved
     * before any server call.
     */
    private suspend fun beginAds() {
        val selection = pending ?: Selection(queue, index, engine.currentPosition)
        // Auswahl sichern, damit sie nach der Werbung erhalten bleibt.
        saveSelection(selection.items, selection.index, selection.position)
        adBlocked = true
        val decision = policy!!.startAds()
        // The block must be running with at least one spot remaining, or the action fails.
        if (!decision.adInProgress || decision.adRemaining <= 0) error("Werbeblock wurde nicht freigegeben.")
        loadSpot()
    }

    /**
     * Fetches the spot, checks its URL origin and records the impression before exposing it,
     * re-checking the account after each call.
     */
    private suspend fun loadSpot() {
        val owner = checkNotNull(cookie())
        val epoch = ownerEpoch
        publish(loading = true)
        val available = api.nextAd(owner).getOrThrow()
        if (cookie() != owner || epoch != ownerEpoch) throw CancellationException("Sitzung gewechselt")
        val item = available.ad
        if (!available.required || item == null) error("Werbespot ist derzeit nicht verfügbar. Bitte erneut versuchen.")
        val sourceUri = Uri.parse(item.mediaUrl)
        requireTrustedMedia(sourceUri)
        api.adImpression(item.id, owner).getOrThrow()
        if (cookie() != owner || epoch != ownerEpoch) throw CancellationException("Sitzung gewechselt")
        ad = item
        adCompletion = null
        endQueued = false
        engine.setPlaybackSpeed(1f)
        // A random media id makes each spot a distinct item in the engine.
        engine.setMediaItem(
            MediaItem.Builder()
                .setMediaId("obg-ad-${UUID.randomUUID()}")
                .setUri(item.mediaUrl)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(item.title).setArtist("KLANGFABRIK · Werbung").build())
                .build(),
        )
        updatePreviewVolume()
        engine.prepare()
        publish()
        if (wantsPlay) playEngine()
    }

    private suspend fun finishSpot() {
        // Bis zur Bestätigung durch den Server pausieren.
        engine.pause()
        // Reuses the stored key, so a retry after a failed confirmation sends the same completion
        // id.
        val completion = adCompletion ?: UUID.randomUUID().toString().also { adCompletion = it }
        val before = checkNotNull(policy?.state)
        publish(loading = true)
        val decision = policy!!.completeSpot(completion)
        // Example: with 2 spots remaining before, a reply still in progress with 2 remaining is
        // rejected, while 1 remaining loads the next spot.
        if (!decision.allowed || decision.adInProgress && decision.adRemaining >= before.adRemaining) {
            error("Werbeabschluss noch nicht bestätigt. Bitte erneut versuchen.")
        }
        adCompletion = null
        // When the block is done, the pending selection or the current item from 0 is selected
        // without resume, so admission runs again.
        if (decision.adInProgress) loadSpot() else { authorized = false; select(pending ?: Selection(queue, index, 0), resume = false) }
    }

    /**
     * Restricted accounts send the consumed heard time on each report. Separately, one stream
     * count is sent per item once 30_000 ms have been heard; for example, 29_500 ms sends nothing.
     */
    private suspend fun reportProgress(ended: Boolean = false) {
        if (!authorized || ad != null || queue.isEmpty()) return
        clock.sample(engine.currentPosition, SystemClock.elapsedRealtime(), engine.isPlaying)
        if (policy?.state?.restricted == true) {
            policy!!.progress(clock.consume(), engine.currentPosition, engine.duration, ended)
            publish()
        }
        lastReport = SystemClock.elapsedRealtime()
        val authenticated = cookie()
        if (streamSent || clock.total < 30_000) return
        if (authenticated.isNullOrBlank()) return
        // Only a successful call sets the flag, so a failed count is retried on the next report.
        streamSent = api.stream(queue[index].mediaId, authenticated).isSuccess
        if (cookie() != authenticated) throw CancellationException("Konto gewechselt")
    }

    /**
     * Normal completion advances the queue, while a premium preview clears
     * authorization before surfacing an actionable error.
     */
    private suspend fun onPlaybackStateChanged(endedAd: StreamAd?) {
        when {
            // The identity check ignores an end event from a spot that has already been replaced.
            endedAd != null && ad === endedAd -> finishSpot()
            // The preview has run out: report the final progress, then stop playback.
            ad == null && authorized && isPremiumPreview() -> {
                reportProgress(true)
                wantsPlay = false
                authorized = false
                engine.pause()
                publish("30 Sekunden angehört. Für diesen Song ist Premium erforderlich.")
            }
            // An authorized track that ends normally moves on through advance.
            ad == null && authorized -> advance()
            else -> Unit
        }
    }

    /** Reports progress for a queued tick and always clears the queued flag. */
    private suspend fun reportQueuedTick() {
        try {
            reportProgress()
        } finally {
            tickQueued = false
        }
    }

    /**
     * Sends the final report for the ended track and saves the selection, then picks the next
     * index. Signed-out users never advance.
     */
    private suspend fun advance() {
        reportProgress(ended = true)
        // The ended track has sent its last report; select must not report it again.
        authorized = false
        saveSelection(queue, index, engine.currentPosition)
        val account = cookie()
        val next = if (account.isNullOrBlank()) null else when {
            repeat == Player.REPEAT_MODE_ONE -> index
            // Example: with a queue of 3 and index 1, shuffle picks 0 or 2 at random.
            shuffle && queue.size > 1 -> queue.indices.filter { it != index }.random()
            index + 1 < queue.size -> index + 1
            repeat == Player.REPEAT_MODE_ALL -> 0
            else -> null
        }
        // No next index leaves playback stopped at the end; otherwise the next item starts at 0 as
        // a fresh selection.
        next?.let { select(Selection(queue, it, 0)) }
    }

}
