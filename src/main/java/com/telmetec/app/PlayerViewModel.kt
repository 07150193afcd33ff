/*
 * Connects to a media session service through a MediaController that arrives asynchronously, and
 * mirrors the controller's queue, current item, shuffle and repeat modes and timing into a
 * StateFlow for the UI. A play request made before the connection is parked and replayed once the
 * future completes on the main executor. playNow turns Tracks into MediaItems and stores their
 * extra fields in a metadata Bundle, so syncCurrentFromController can rebuild Tracks from whatever
 * the controller holds. A preview is a single clipped item, and previewLimitMs reads that clip end
 * back to block shuffle, repeat and queue jumps and to cap seeks.
 */
package com.telmetec.app

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.random.Random

class PlayerViewModel(
    application: Application,
    private val controllerFuture: ListenableFuture<MediaController>
) : AndroidViewModel(application) {
    /**
     * Builds the controller future against PlaybackService's session token; the primary
     * constructor accepts any future in its place.
     */
    constructor(application: Application) : this(
        application,
        MediaController.Builder(
            application,
            SessionToken(application, ComponentName(application, PlaybackService::class.java))
        ).buildAsync()
    )

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state

    private var controller: MediaController? = null
    /**
     * Only the latest request is kept, so a second play before connection replaces the first.
     */
    private var pendingPlay: Triple<Track, List<Track>, Long?>? = null

    private val listener = object : Player.Listener {
        // Modes and timing are refreshed on every event batch, but the queue is rebuilt only for
        // events that can change the items, their metadata or the current index.
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION) ||
                events.contains(Player.EVENT_AVAILABLE_COMMANDS_CHANGED) ||
                events.contains(Player.EVENT_TIMELINE_CHANGED) ||
                events.contains(Player.EVENT_POSITION_DISCONTINUITY) ||
                events.contains(Player.EVENT_MEDIA_METADATA_CHANGED)
            ) {
                syncCurrentFromController()
            }
            syncPlaybackModes()
            syncTiming()
        }
    }

    init {
        // The main executor keeps controller and _state writes on the main thread; if the future
        // fails, runCatching drops the error and connected stays false.
        controllerFuture.addListener({
            runCatching { controllerFuture.get() }.onSuccess { mediaController ->
                controller = mediaController
                controller?.addListener(listener)
                _state.value = _state.value.copy(connected = true)
                // The parked request is replayed only after controller is set, since playNow
                // returns early while it is null.
                pendingPlay?.let { (track, queue, previewLimitMs) ->
                    pendingPlay = null
                    playNow(track = track, queue = queue, previewLimitMs = previewLimitMs)
                }
                // Syncs after the replay so the state reflects the controller even when nothing
                // was pending.
                syncCurrentFromController()
                syncPlaybackModes()
                syncTiming()
            }
        }, ContextCompat.getMainExecutor(application))
    }

    fun play(track: Track, queue: List<Track>, previewLimitMs: Long? = null) {
        if (controller == null) {
            pendingPlay = Triple(track, queue, previewLimitMs)
            return
        }
        playNow(track, queue, previewLimitMs)
    }

    private fun playNow(track: Track, queue: List<Track>, previewLimitMs: Long?) {
        val c = controller ?: return
        val playableQueue = queue.filter { !it.audio.isNullOrBlank() }
        // For queue [A without audio, B, C] and track C, the queue is [B, C]; a preview or a track
        // outside the playable queue plays alone.
        val actualQueue = when {
            previewLimitMs != null -> listOf(track)
            playableQueue.any { it.id == track.id } -> playableQueue
            else -> listOf(track)
        }
        // Here track is always in actualQueue, so for [B, C] and C the index is 1.
        val startIndex = actualQueue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
        // In the playable-queue branch every item has audio, so mediaItems lines up with
        // startIndex; a lone track with blank audio leaves the list empty.
        val mediaItems = actualQueue.mapNotNull { item ->
            val audioUrl = item.audio?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val metadata = MediaMetadata.Builder()
                .setTitle(item.title)
                .setArtist(item.artist)
                .setAlbumTitle("OBG STREAM")
                .setExtras(
                    Bundle().apply {
                        putString("genre", item.genre)
                        putBoolean("hiRes", item.hiRes)
                        putInt("streamCount", item.streamCount)
                        putString("production", item.production)
                        putString("label", item.label)
                        putString("ownerId", item.ownerId)
                    }
                )
                .apply {
                    if (!item.cover.isNullOrBlank()) {
                        setArtworkUri(Uri.parse(item.cover))
                    }
                }
                .build()
            MediaItem.Builder()
                .setMediaId(item.id)
                .setUri(audioUrl)
                .setMediaMetadata(metadata)
                .apply {
                    // The clip end is what makes an item a preview; previewLimitMs only recognises
                    // ends from 1 to 30,000 ms.
                    if (previewLimitMs != null) {
                        setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setEndPositionMs(previewLimitMs)
                                .build()
                        )
                    }
                }
                .build()
        }
        // With nothing playable, the state and the controller's current items stay untouched.
        if (mediaItems.isEmpty()) return
        // The state is replaced, not copied, so position and duration reset to defaults until
        // syncTiming runs.
        _state.value = PlayerUiState(
            current = actualQueue.getOrNull(startIndex),
            queue = actualQueue,
            index = startIndex,
            connected = true,
            shuffleEnabled = c.shuffleModeEnabled,
            repeatMode = c.repeatMode
        )
        c.setMediaItems(mediaItems, startIndex, 0L)
        c.prepare()
        c.play()
    }

    /**
     * The return value is meant for resumeAfterAd, so playback resumes only if the ad interrupted
     * it.
     */
    fun pauseForAd(): Boolean {
        val c = controller ?: return false
        val wasPlaying = c.isPlaying
        if (wasPlaying) {
            c.pause()
        }
        return wasPlaying
    }

    fun resumeAfterAd(shouldResume: Boolean) {
        if (shouldResume) {
            controller?.play()
        }
    }

    fun togglePlayPause() {
        controller?.let {
            if (it.isPlaying) {
                it.pause()
            } else {
                // An idle player, such as a fresh or failed one, must be prepared before play()
                // can start it.
                if (it.playbackState == Player.STATE_IDLE) {
                    it.prepare()
                }
                it.play()
            }
        }
    }

    /**
     * Exposes the controller as a Player for video output; this is null until the connection
     * completes.
     */
    fun videoPlayer(): Player? = controller

    fun pause() {
        controller?.pause()
    }

    fun retryPlayback() {
        // An idle player, as after an error, is prepared again before play().
        controller?.let { if (it.playbackState == Player.STATE_IDLE) it.prepare(); it.play() }
    }

    fun next() {
        // While restricted, the next index is chosen from the UI state rather than the
        // controller's own next item.
        if (PlaybackStatus.state.value.restricted) {
            val current = _state.value
            val nextIndex = when {
                // Shuffle picks any other index at random; with queue size 3 and index 1, the
                // result is 0 or 2.
                current.shuffleEnabled && current.queue.size > 1 ->
                    current.queue.indices
                        .filter { it != current.index }
                        .random(Random.Default)

                current.index + 1 < current.queue.size -> current.index + 1
                // At the last item with repeat-all, this wraps to 0; with repeat off, nothing
                // happens.
                current.repeatMode == Player.REPEAT_MODE_ALL -> 0
                else -> return
            }
            playQueueIndex(nextIndex)
        } else {
            miniNext()
        }
    }

    fun miniNext() {
        controller?.let {
            if (it.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)) {
                it.seekToNextMediaItem()
            }
        }
    }

    fun previous() {
        // After 4 s of play, previous restarts the track; otherwise it goes back one, and index 0
        // restarts the first item.
        if (currentPosition() > 4_000L) {
            seekTo(0L)
        } else {
            playQueueIndex((_state.value.index - 1).coerceAtLeast(0))
        }
    }

    fun miniPrevious() {
        controller?.let {
            // seekToPrevious lets the player choose between restarting the item and moving back.
            if (it.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) {
                it.seekToPrevious()
            }
        }
    }

    fun toggleShuffle() {
        val c = controller ?: return
        // A preview is a single clipped item, so mode changes are ignored while one plays.
        if (previewLimitMs() != null) return
        c.shuffleModeEnabled = !c.shuffleModeEnabled
        syncPlaybackModes()
    }

    fun cycleRepeat() {
        val c = controller ?: return
        if (previewLimitMs() != null) return
        // The cycle is OFF → ALL → ONE → OFF.
        c.repeatMode = when (c.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        syncPlaybackModes()
    }

    fun playQueueIndex(index: Int) {
        val c = controller ?: return
        if (previewLimitMs() != null) return
        if (!c.isCommandAvailable(Player.COMMAND_GET_TIMELINE) || !c.isCommandAvailable(Player.COMMAND_SEEK_TO_MEDIA_ITEM)) return
        // Bounds are checked against the controller's item count, not the UI queue.
        if (index !in 0 until c.mediaItemCount) return
        c.seekToDefaultPosition(index)
        if (c.playbackState == Player.STATE_IDLE) {
            c.prepare()
        }
        c.play()
    }

    fun seekTo(positionMs: Long) {
        val maxMs = previewLimitMs()
        // With a 30,000 ms preview, a seek to 45,000 lands at 30,000; without one, only negatives
        // are raised to 0.
        val safePosition = if (maxMs != null) positionMs.coerceIn(0L, maxMs) else positionMs.coerceAtLeast(0L)
        controller?.seekTo(safePosition)
        syncTiming()
    }

    /**
     * Falls back to the last mirrored values while disconnected; a non-positive controller
     * duration, as when it is unknown, also uses the state value.
     */
    fun currentPosition(): Long = controller?.currentPosition?.coerceAtLeast(0L) ?: _state.value.positionMs

    fun duration(): Long = controller?.duration?.takeIf { it > 0 } ?: _state.value.durationMs

    fun syncTiming() {
        controller?.let {
            // An unknown or non-positive duration is stored as 0.
            val nextDuration = it.duration.takeIf { duration -> duration > 0 } ?: 0L
            val nextPosition = it.currentPosition.coerceAtLeast(0L)
            _state.value = _state.value.copy(
                isPlaying = it.isPlaying,
                durationMs = nextDuration,
                positionMs = nextPosition,
                connected = true,
                canMiniNext = it.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM),
                canMiniPrevious = it.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)
            )
        }
    }

    private fun syncPlaybackModes() {
        val c = controller ?: return
        _state.value = _state.value.copy(
            shuffleEnabled = c.shuffleModeEnabled,
            repeatMode = c.repeatMode
        )
    }

    private fun syncCurrentFromController() {
        val c = controller ?: return
        if (!c.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) {
            return
        }
        // Looked up by media id to recover the audio URL when the controller item carries no local
        // configuration.
        val queueById = _state.value.queue.associateBy { it.id }
        val actualQueue = buildList {
            for (i in 0 until c.mediaItemCount) {
                val item = c.getMediaItemAt(i)
                val mediaId = item.mediaId
                this += Track(
                    id = mediaId,
                    title = item.mediaMetadata.title?.toString().orEmpty(),
                    artist = item.mediaMetadata.artist?.toString().orEmpty(),
                    genre = item.mediaMetadata.extras?.getString("genre") ?: "AI Music",
                    cover = item.mediaMetadata.artworkUri?.toString(),
                    audio = item.localConfiguration?.uri?.toString() ?: queueById[mediaId]?.audio,
                    hiRes = item.mediaMetadata.extras?.getBoolean("hiRes") ?: false,
                    streamCount = item.mediaMetadata.extras?.getInt("streamCount") ?: 0,
                    production = item.mediaMetadata.extras?.getString("production").orEmpty(),
                    label = item.mediaMetadata.extras?.getString("label").orEmpty(),
                    ownerId = item.mediaMetadata.extras?.getString("ownerId").orEmpty()
                )
            }
        }
        val index = c.currentMediaItemIndex
        // If the index is out of range while items remain, the state is left as it was.
        if (index in actualQueue.indices) {
            _state.value = _state.value.copy(
                current = actualQueue[index],
                queue = actualQueue,
                index = index
            )
        } else if (c.mediaItemCount == 0) {
            // An empty controller playlist resets the UI to a blank but connected state.
            _state.value = PlayerUiState(connected = true)
        }
    }

    override fun onCleared() {
        // The listener is removed before the future is released, so no sync runs against a
        // released controller.
        pendingPlay = null
        controller?.removeListener(listener)
        MediaController.releaseFuture(controllerFuture)
        controller = null
        super.onCleared()
    }

    // A clip end of up to 30 s on the current item marks it as a preview.
    private fun previewLimitMs(): Long? {
        // Null when disconnected, with no current item, with no clip end, or with an end outside
        // 1–30,000 ms, so a 45 s clip is treated as a full track.
        val clippingEnd = controller
            ?.currentMediaItem
            ?.clippingConfiguration
            ?.endPositionMs
            ?.takeIf { it in 1L..30_000L }
        return clippingEnd
    }
}
