/*
 * Renders the library tab as one LazyColumn with a header and section chips, then one branch
 * picked by a when. The branch is the overview, likes, history, an opened playlist or the playlist
 * list. Liked and history ids from the view model are resolved to Track objects through an id map
 * built from the catalogue; ids not found there are dropped. The section and the open playlist id
 * are saved across recreation. The row helpers LikeAction and AddToPlaylistAction each collect the
 * same view-model state themselves.
 */
package com.telmetec.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val libraryGold = Color(0xFFE1B84A)
private val libraryMuted = Color(0xFFAAA7A0)

/**
 * Chip labels. The when covers all four sections, so a new LibrarySection constant will not
 * compile until it gets a label here.
 */
private val LibrarySection.label: String
    get() = when (this) {
        LibrarySection.OVERVIEW -> "Übersicht"
        LibrarySection.LIKES -> "Likes"
        LibrarySection.HISTORY -> "Verlauf"
        LibrarySection.PLAYLISTS -> "Playlists"
    }

/**
 * The LIBRARY tab: likes and history resolved against the catalogue in [tracks], and the
 * playlists. [overviewExtra] is drawn at the end of the overview (the account block).
 */
@Composable
fun LibraryTab(
    library: LibraryViewModel,
    tracks: List<Track>,
    onPlay: (Track, List<Track>) -> Unit,
    onOpenArtist: (ownerId: String, name: String) -> Unit,
    overviewExtra: @Composable () -> Unit = {},
) {
    val state by library.state.collectAsState()
    // rememberSaveable can store the selected section because Kotlin enum values are Serializable.
    var section by rememberSaveable { mutableStateOf(LibrarySection.OVERVIEW) }
    // The id, not the playlist object, is saved, so the open playlist is always looked up afresh
    // in the current state.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var newName by rememberSaveable { mutableStateOf("") }
    // The Unit key runs refresh once each time the tab enters composition, not on recompositions.
    LaunchedEffect(Unit) { library.refresh() }
    // Rebuilt only when the tracks list instance changes. With duplicate ids, associateBy keeps
    // the last track.
    val byId = remember(tracks) { tracks.associateBy { it.id } }
    // Ids missing from the catalogue are dropped while keeping the liked order. For example,
    // likedIds [a, x, b] with only a and b in the catalogue gives [a, b].
    val liked = state.likedIds.mapNotNull { byId[it] }
    val history = state.historyIds.mapNotNull { byId[it] }
    // A deleted playlist closes itself.
    val open = state.playlists.firstOrNull { it.id == openId }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("DEINE LIBRARY", color = libraryGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Switching chips also clears openId, so returning to Playlists shows the list
                // rather than the last opened playlist.
                LibrarySection.entries.forEach { entry ->
                    FilterChip(selected = section == entry, onClick = { section = entry; openId = null }, label = { Text(entry.label) })
                }
            }
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = libraryGold)
            state.error?.let { Text(it, color = libraryMuted, fontSize = 12.sp) }
        }
        when {
            // The three section checks come first, so the open-playlist branch is reached only
            // when the Playlists chip is selected.
            section == LibrarySection.OVERVIEW -> item {
                // These counts are taken from the raw id lists. Three liked ids with one missing
                // from the catalogue still show "3 Likes" while the Likes list shows two rows.
                Text("${state.likedIds.size} Likes · ${state.historyIds.size} im Verlauf · ${state.playlists.size} Playlists", color = libraryMuted)
                overviewExtra()
            }
            // Keys are prefixed per branch. Within a branch each track id may appear only once,
            // because LazyColumn rejects duplicate keys.
            section == LibrarySection.LIKES -> items(liked, key = { "like-" + it.id }) { track ->
                LibraryTrackRow(track, { onPlay(track, liked) }, onOpenArtist) { LikeAction(library, track); AddToPlaylistAction(library, track) }
            }
            // Same key rule as the likes, so the history ids must be distinct for the list to
            // build.
            section == LibrarySection.HISTORY -> items(history, key = { "history-" + it.id }) { track ->
                LibraryTrackRow(track, { onPlay(track, history) }, onOpenArtist) { LikeAction(library, track); AddToPlaylistAction(library, track) }
            }
            // The open playlist's view shows a back button, a loading bar, an error with retry and
            // then its tracks.
            open != null -> {
                // Stays an empty list until loadPlaylist has stored entries for this id.
                val entries = state.playlistTracks[open.id].orEmpty()
                item {
                    TextButton({ openId = null }) { Text("← ZURÜCK", color = libraryGold) }
                    Text(open.name, fontWeight = FontWeight.Black, fontSize = 22.sp)
                    // Loading and error are tracked per playlist id, so another playlist's request
                    // does not affect this view.
                    if (open.id in state.playlistLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = libraryGold)
                    state.playlistErrors[open.id]?.let {
                        Text(it, color = libraryMuted)
                        // Retry reloads only this playlist, not the whole library.
                        TextButton({ library.loadPlaylist(open.id) }) { Text("↻ ERNEUT VERSUCHEN", color = libraryGold) }
                    }
                }
                // Playlist entries get only the like action, with no add-to-playlist button, and
                // each plays with this playlist as its queue.
                items(entries, key = { "entry-" + it.id }) { track ->
                    LibraryTrackRow(track, { onPlay(track, entries) }, onOpenArtist) { LikeAction(library, track) }
                }
            }
            else -> {
                // Typed names are kept in newName, which is cleared only when the onCreated
                // callback receives a non-null playlist.
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(newName, { newName = it }, Modifier.weight(1f), label = { Text("Name der Playlist") }, singleLine = true)
                        // A blank name is refused by the view model (onCreated(null)); the field keeps it.
                        Button(
                            onClick = { library.createPlaylist(newName) { created -> if (created != null) newName = "" } },
                            enabled = !state.creatingPlaylist,
                            colors = ButtonDefaults.buttonColors(containerColor = libraryGold),
                        ) { Text("Anlegen", color = Color.Black) }
                    }
                }
                // Each tap opens the playlist and starts a fresh load, even if its entries are
                // already held.
                items(state.playlists, key = { "playlist-" + it.id }) { playlist ->
                    Row(
                        Modifier.fillMaxWidth().clickable { openId = playlist.id; library.loadPlaylist(playlist.id) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(playlist.name, fontWeight = FontWeight.Bold)
                            // trackCount comes from the playlist summary, not from loaded entries,
                            // so it shows before the playlist is opened.
                            Text("${playlist.trackCount} Titel", color = libraryMuted, fontSize = 11.sp)
                        }
                        // Deleting is disabled per playlist while that playlist's id is in
                        // playlistSaving. The other rows stay usable.
                        TextButton({ library.deletePlaylist(playlist.id) }, enabled = playlist.id !in state.playlistSaving) { Text("Löschen", color = libraryMuted) }
                    }
                }
            }
        }
    }
}

/** One track: tap plays it, the artist line opens the artist page, [actions] sit at the end. */
@Composable
fun LibraryTrackRow(
    track: Track,
    onPlay: () -> Unit,
    onOpenArtist: (ownerId: String, name: String) -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // The whole row plays the track. The artist line below has its own clickable, which takes taps
    // on that line, so they open the artist instead of playing.
    Row(Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(track.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Passes the track's ownerId and artist string as the artist page's key pair.
            Text(track.artist, color = libraryMuted, fontSize = 11.sp, modifier = Modifier.clickable { onOpenArtist(track.ownerId, track.artist) })
        }
        // Placed after the weighted column, so the actions keep their own width at the row's end.
        actions()
    }
}

/** Like/unlike button for a track row; disabled while its request runs. */
@Composable
fun LikeAction(library: LibraryViewModel, track: Track) {
    // Collects the view model's state inside each row, so the heart updates without the caller
    // passing state down.
    val state by library.state.collectAsState()
    val liked = track.id in state.likedIds
    // likeSaving is per track id, so only this track's button is disabled while its request runs.
    TextButton({ library.toggleLike(track.id) }, enabled = track.id !in state.likeSaving) {
        Text(if (liked) "♥" else "♡", color = if (liked) libraryGold else libraryMuted, fontSize = 18.sp)
    }
}

/** "+" button for a track row that picks one of the account's playlists to add the track to. */
@Composable
fun AddToPlaylistAction(library: LibraryViewModel, track: Track) {
    // Plain remember, not saveable, so an open picker closes on recreation.
    var picking by remember { mutableStateOf(false) }
    TextButton({ picking = true }) { Text("＋", color = libraryGold, fontSize = 18.sp) }
    // Returning early skips the state collection and the dialog entirely while no picker is open.
    if (!picking) return
    val state by library.state.collectAsState()
    // Choosing a playlist calls addToPlaylist and closes at once, without waiting for the request.
    // Dismissing and "Abbrechen" both just close.
    AlertDialog(
        onDismissRequest = { picking = false },
        confirmButton = { TextButton({ picking = false }) { Text("Abbrechen") } },
        title = { Text("Zur Playlist hinzufügen") },
        text = {
            Column {
                // With no playlists only this hint shows, and the dialog offers no way to create
                // one.
                if (state.playlists.isEmpty()) Text("Noch keine Playlist angelegt.", color = libraryMuted)
                state.playlists.forEach { playlist ->
                    TextButton({ library.addToPlaylist(playlist.id, track.id); picking = false }) { Text(playlist.name) }
                }
            }
        },
    )
}
