/*
 * Shows a full-screen vertical pager of video clips taken from the view model's state, and plays
 * the current page's clip through one ExoPlayer remembered per context. The collected state picks
 * one of three branches: a loading indicator, an empty or error message with a reload button, or
 * the pager. When the clip list or the current page changes, an effect swaps the player's single
 * media item and starts playback only if the lifecycle is resumed. A lifecycle observer pauses the
 * player, and a disposal effect releases it; userPaused is reset by the page effect and toggled by
 * the on-screen button.
 */
package com.telmetec.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Backdrop of the whole screen, including the loading and empty states; ClipGold below is public
 * and tints the title, progress bar and artist line.
 */
private val ClipBg = Color(0xFF07080B)
val ClipGold = Color(0xFFE1B84A)

/**
 * Vollbild-Clips-Screen mit vertikalem Swipe.
 *
 * Ein einzelner Player spielt den Clip der aktuellen Seite; er pausiert,
 * wenn der Lifecycle auf ON_PAUSE/ON_STOP wechselt.
 */
@Composable
fun OBGNativeClipsScreen(
    vm: OBGClipsViewModel,
    allowPrepare: Boolean,
    onPrepare: () -> Unit,
    onClose: () -> Unit,
    onOpenWeb: () -> Unit,
) {
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // pageCount is a lambda, so the pager rereads the clip count whenever the state changes.
    val pagerState = rememberPagerState(pageCount = { state.clips.size })
    // Keyed on context: a new context builds a new player, and the disposal effect keyed on that
    // player releases the old one.
    val player = remember(context) {
        ExoPlayer.Builder(context).build().apply {
            // The trailing true makes the player manage audio focus itself and react when focus is
            // lost.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            // Pauses playback when output becomes noisy, such as when headphones are unplugged.
            setHandleAudioBecomingNoisy(true)
            // The current clip loops; moving to another clip happens only by swiping.
            repeatMode = Player.REPEAT_MODE_ONE
            // Starts idle, so the page effect alone decides when playback begins.
            playWhenReady = false
        }
    }
    // Records an explicit pause from the button; it drives the button label together with
    // player.isPlaying.
    var userPaused by remember { mutableStateOf(false) }

    // Runs load once per view model instance and reruns only if vm changes.
    LaunchedEffect(vm) { vm.load() }
    // Relaunches when the list instance or the settled page changes; swiping from page 0 to 1
    // cancels the run and starts one that loads clips[1].videoUrl.
    LaunchedEffect(state.clips, pagerState.currentPage) {
        // An index outside the list, such as page 0 of an empty list, stops and empties the player
        // and yields null, so the let block is skipped.
        val clip = state.clips.getOrNull(pagerState.currentPage) ?: run {
            player.stop()
            player.clearMediaItems()
            null
        }
        clip?.let {
            // The old item is stopped and cleared first, so the previous clip cannot keep playing
            // while the new one prepares.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(it.videoUrl))
            player.prepare()
            // Each newly shown clip starts out not user-paused.
            userPaused = false
            // If the screen is not resumed, the clip is prepared but stays idle.
            player.playWhenReady = lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
    }
    // The observer is removed on disposal, so the lifecycle owner stops holding a reference to
    // this player.
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only these two events are handled; all others are ignored, so nothing here
                // restarts playback.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> player.pause()
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    // Stop then release when the player leaves composition; a released player must not be used
    // again.
    DisposableEffect(player) { onDispose { player.stop(); player.release() } }
    BackHandler(enabled = false) { onClose() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ClipBg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { Text("✕") }
            Text(
                text = "OBG CLIPS",
                color = ClipGold,
                fontSize = 19.sp,
                modifier = Modifier.weight(1f),
            )
            // The Prep action appears only when the caller allows it.
            if (allowPrepare) {
                TextButton(onClick = onPrepare) { Text("Prep") }
            }
            TextButton(onClick = onOpenWeb) { Text("Web") }
        }

        // Loading takes precedence, so already loaded clips are hidden during a reload.
        if (state.loading) {
            LinearProgressIndicator(color = ClipGold, modifier = Modifier.fillMaxWidth())
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Clips werden geladen…", color = Color.White)
            }
        } else if (state.clips.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(22.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The headline distinguishes a failed load from a successful load that produced no
                // usable clips.
                Text(
                    if (state.error != null) "Clips konnten nicht geladen werden" else "Noch keine kompatiblen Clips aus der Serverantwort",
                    color = Color.White,
                )
                Spacer(Modifier.height(10.dp))
                // Shows the error text itself when present, otherwise a hint pointing to the web
                // view.
                Text(
                    state.error ?: "Die Live-API muss das Video im unterstützten Format bereitstellen. Du kannst alle Clips weiterhin in der Webansicht öffnen.",
                    color = Color.LightGray,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(18.dp))
                // Retry simply calls load again on the same view model.
                Button(onClick = { vm.load() }) { Text("Erneut laden") }
                TextButton(onClick = onOpenWeb) { Text("Web öffnen") }
            }
        } else {
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                val clip = state.clips[page]
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Only the visible page hosts the shared player view
                    if (page == pagerState.currentPage) {
                        // The factory creates the PlayerView once, and update rebinds the shared
                        // player on every recomposition, so the single player follows the view to
                        // the new current page after a swipe.
                        AndroidView(
                            factory = {
                                PlayerView(it).apply {
                                    // Built-in controls are off; play and pause come only from the
                                    // custom button below.
                                    useController = false
                                    // The buffering spinner shows only while the player is meant
                                    // to be playing.
                                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                                    this.player = player
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            update = { it.player = player },
                        )
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .background(Color(0x99000000))
                                .padding(16.dp),
                        ) {
                            Text(clip.title, color = Color.White)
                            if (clip.artist.isNotBlank()) Text(clip.artist, color = ClipGold, fontSize = 13.sp)
                            // A 1-based position, so page 1 of five clips reads "2 / 5".
                            Text(
                                "${page + 1} / ${state.clips.size} · Hoch-/runterwischen",
                                color = Color.LightGray,
                                fontSize = 11.sp,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Chooses pause or play from isPlaying at the moment of the click,
                                // and records the choice in userPaused.
                                OutlinedButton(onClick = {
                                    if (player.isPlaying) {
                                        player.pause()
                                        userPaused = true
                                    } else {
                                        player.play()
                                        userPaused = false
                                    }
                                }) { Text(if (!userPaused && player.isPlaying) "Ⅱ Pause" else "▶ Abspielen") }
                            }
                        }
                    }
                }
            }
        }
    }
}
