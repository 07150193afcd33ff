/*
 * Renders album data held in an AlbumState as two stateless composables: a horizontal strip of
 * album covers for an artist view, and a full-screen detail page with a track list. Neither keeps
 * state of its own. Every tap leaves through the onOpen, onRetry, onBack or onPlay callbacks, and
 * the caller then supplies a new state to recompose with. The detail page draws only once the
 * state has a selected album, so the caller must set one after onOpen fires. Both views share the
 * file-private palette below.
 */
package com.telmetec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Gold marks actions and highlights, muted is used for secondary text, and the panel colour fills
 * the space behind a cover while its image loads.
 */
private val albumGold = Color(0xFFE1B84A)
private val albumMuted = Color(0xFFAAA7A0)
private val albumPanel = Color(0xFF111218)

@Composable
fun ArtistAlbums(
    state: AlbumState,
    onOpen: (AlbumCollection) -> Unit,
    onRetry: () -> Unit
) {
    // Loading takes priority, so no albums are drawn while it is set, even if the list is
    // non-empty. When loading is off and the list is empty, only the message below can appear.
    if (state.loading) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            color = albumGold
        )
    } else if (state.albums.isNotEmpty()) {
        Spacer(Modifier.height(20.dp))
        Text("Alben & EPs", fontWeight = FontWeight.Black, fontSize = 22.sp)
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Album ids must be unique within the list, because Compose rejects duplicate
            // lazy-list keys. Stable keys also keep each item's identity when the list changes.
            items(state.albums, key = { it.id }) { album ->
                Column(Modifier.width(132.dp).padding(bottom = 8.dp).clickable { onOpen(album) }) {
                    AsyncImage(
                        model = album.cover,
                        contentDescription = album.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(132.dp).clip(RoundedCornerShape(14.dp)).background(albumPanel)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(album.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
                    // The match ignores case, so "ep", "EP" and "Ep" all show EP. Any other value,
                    // including a blank one, shows Album.
                    val type = if (album.releaseType.equals("ep", true)) "EP" else "Album"
                    // A blank date falls back to a dash so the line keeps its shape, for example
                    // "EP · -".
                    Text("$type · ${album.releaseDate.ifBlank { "-" }}", color = albumMuted, fontSize = 10.sp)
                }
            }
        }
    }

    // This sits outside the if/else, so a message can appear together with the progress bar or
    // with the album strip, always with a retry button.
    state.message?.let { message ->
        Text(message, color = albumMuted, fontSize = 11.sp)
        TextButton(onRetry) { Text("↻ AKTUALISIEREN", color = albumGold) }
    }
}

@Composable
fun AlbumDetailPage(
    state: AlbumState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onPlay: (Track, List<Track>) -> Unit
) {
    // With no selected album the page returns without drawing anything, not even the back button.
    val album = state.selected ?: return
    Surface(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        color = Color(0xFF07080B)
    ) {
        // The header is one lazy item and the track rows follow it, so the whole page scrolls as a
        // single list.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 26.dp)) {
            item {
                TextButton(onBack) { Text("← ZURÜCK", color = albumGold) }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    AsyncImage(
                        model = album.cover,
                        contentDescription = album.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(16.dp)).background(albumPanel)
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(album.title, fontWeight = FontWeight.Black, fontSize = 25.sp)
                    Text(album.artist, color = albumMuted)
                    val type = if (album.releaseType.equals("ep", true)) "EP" else "Album"
                    // The date is appended only when it is not blank. With 12 tracks and date D
                    // this reads "Album · 12 Tracks · D", and with a blank date it reads "Album ·
                    // 12 Tracks".
                    Text("$type · ${album.trackCount} Tracks" + album.releaseDate.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), color = albumMuted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(18.dp))
                // The button is enabled only when the state is complete. If selection() returns
                // null, the click does nothing; otherwise the destructured track and queue go to
                // onPlay.
                Button(
                    enabled = state.complete,
                    onClick = { state.selection()?.let { (track, queue) -> onPlay(track, queue) } },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = albumGold)
                ) { Text("▶ ALBUM / EP ABSPIELEN", color = if (state.complete) Color.Black else albumMuted, fontWeight = FontWeight.Black) }
                // The progress bar and the error text are checked independently, so both can show
                // at once.
                if (state.detailLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = albumGold)
                if (state.detailError != null) {
                    Text(state.detailError, color = albumMuted)
                    TextButton(onRetry) { Text("↻ ERNEUT VERSUCHEN", color = albumGold) }
                } else if (!state.detailLoading && !state.complete) {
                    Text(
                        if (state.rows.isEmpty()) "Für dieses Album sind derzeit keine Tracks verfügbar." else
                            "Die Trackliste ist noch nicht vollständig abspielbar. Verfügbare Titel kannst du einzeln wählen.",
                        color = albumMuted,
                        fontSize = 12.sp
                    )
                    TextButton(onRetry) { Text("↻ TRACKS LADEN", color = albumGold) }
                }
                Spacer(Modifier.height(20.dp))
                Text("Trackliste", fontWeight = FontWeight.Black, fontSize = 22.sp)
            }
            // Rows are keyed by track id, so those ids must be unique, just like the album keys.
            items(state.rows, key = { it.track.id }) { row ->
                val active = row.track.id == state.selectedTrackId
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (active) albumGold.copy(alpha = 0.16f) else albumPanel.copy(alpha = 0.72f))
                        .clickable(enabled = row.available) { onPlay(row.track, state.rows.playable()) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The 36.dp width matches the start padding below, so the subtitle
                            // lines up under the title.
                            Text("${row.number}.", color = albumGold, fontWeight = FontWeight.Black, modifier = Modifier.width(36.dp))
                            Text(row.track.title, color = if (row.available) Color.White else Color(0xFF9D9D9D), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // A row message, when present, replaces the artist (tracks carry no duration).
                        Text(row.message ?: row.track.artist, color = albumMuted, fontSize = 10.sp, modifier = Modifier.padding(start = 36.dp))
                    }
                    // The saved badge sits to the right of the weighted column, which takes all
                    // remaining width.
                    if (row.inLibrary) Text("✓ SAVED", color = albumGold, fontSize = 10.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
