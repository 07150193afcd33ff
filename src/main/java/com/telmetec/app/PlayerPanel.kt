/*
 * Draws the mini player above the tab bar from the player and ad view models and sends every
 * button to PlayerViewModel. While the panel is composed, it asks the player to sync its timing
 * every half second, so the position and duration in the state stay fresh for the slider. An
 * active ad disables previous and next and hides the slider and the queue, leaving play/pause. A
 * tap on the title opens or closes the queue with its shuffle and repeat buttons.
 */
package com.telmetec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlinx.coroutines.delay

/**
 * The player that PlayerViewModel serves, over the bottom bar: the current track with previous,
 * play/pause, next and the seek bar; a tap on the title opens the queue with shuffle and repeat.
 * During an ad block only play/pause stays. The player itself refuses what the account may not do.
 */
@Composable
fun PlayerPanel(player: PlayerViewModel, ads: AdViewModel) {
    val state by player.state.collectAsState()
    val ad by ads.state.collectAsState()
    // With no current track the panel returns before composing anything, including the polling
    // effect below, so nothing polls while idle.
    val track = state.current ?: return
    val advertising = ad.activeAd != null
    // open survives recreation. It stays set while an ad hides the queue, so the queue comes back
    // when the ad ends.
    var open by rememberSaveable { mutableStateOf(false) }
    // The seek bar follows the position while the panel is shown.
    LaunchedEffect(Unit) { while (true) { player.syncTiming(); delay(500) } }
    Column(Modifier.fillMaxWidth().background(Color(0xFF15171C)).padding(horizontal = 12.dp, vertical = 4.dp)) {
        if (advertising) Text("Werbung", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        ad.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${track.title} – ${track.artist}", Modifier.weight(1f).clickable { open = !open }, maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = player::previous, enabled = !advertising) { Text("⏮") }
            TextButton(onClick = player::togglePlayPause) { Text(if (state.isPlaying) "⏸" else "▶") }
            TextButton(onClick = player::next, enabled = !advertising) { Text("⏭") }
        }
        // A duration of zero or less hides the slider. The value is clamped so that a position
        // past the end, such as 200500 ms on a 200000 ms track, sits at the end instead of outside
        // the range.
        if (state.durationMs > 0 && !advertising) {
            Slider(value = state.positionMs.coerceAtMost(state.durationMs).toFloat(), onValueChange = { player.seekTo(it.toLong()) }, valueRange = 0f..state.durationMs.toFloat())
        }
        if (open && !advertising) {
            Row {
                TextButton(onClick = player::toggleShuffle) { Text(if (state.shuffleEnabled) "Zufall: an" else "Zufall: aus") }
                TextButton(onClick = player::cycleRepeat) {
                    Text(when (state.repeatMode) { Player.REPEAT_MODE_ALL -> "Wiederholen: alle"; Player.REPEAT_MODE_ONE -> "Wiederholen: Titel"; else -> "Wiederholen: aus" })
                }
            }
            LazyColumn(Modifier.heightIn(max = 240.dp)) {
                // The row at state.index gets a play marker, and a tap on any row plays that queue
                // position.
                itemsIndexed(state.queue) { i, t ->
                    Text((if (i == state.index) "▶ " else "") + "${t.title} – ${t.artist}", Modifier.fillMaxWidth().clickable { player.playQueueIndex(i) }.padding(vertical = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
