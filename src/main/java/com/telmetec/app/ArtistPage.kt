/*
 * Draws an artist's page as a full-screen overlay from two view models, one for the profile and
 * tracks and one for the albums. A DisposableEffect keyed on owner and name starts both loads and
 * clears both models when the page leaves or the artist changes. A Box layers AlbumDetailPage over
 * the scrolling list. The back handler and the album callbacks decide whether that detail layer or
 * the whole page closes. Tracks play with the artist's own track list as their queue.
 */
package com.telmetec.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

private val artistGold = Color(0xFFE1B84A)
private val artistMuted = Color(0xFFAAA7A0)

/**
 * The artist page as an overlay: profile, follow, albums & EPs and tracks; an opened album is
 * drawn over it by AlbumDetailPage. [currentTrackId] marks the playing track in the album list.
 */
@Composable
fun ArtistPage(
    ownerId: String,
    name: String,
    artists: ArtistPageViewModel,
    albums: AlbumViewModel,
    tracks: List<Track>,
    guestMode: Boolean,
    onNeedsLogin: () -> Unit,
    onPlay: (Track, List<Track>) -> Unit,
    onClose: () -> Unit,
    currentTrackId: String? = null,
) {
    // Both states are collected separately. The profile part and the album part can each be
    // loading, loaded or failed independently of the other.
    val state by artists.state.collectAsState()
    val albumState by albums.state.collectAsState()
    // When ownerId or name changes, the old effect's onDispose clears both models before the new
    // effect loads the new artist.
    DisposableEffect(ownerId, name) {
        artists.load(ownerId, name)
        albums.loadArtist(ownerId, name)
        // Clearing on dispose resets the shared view models when the overlay closes, not just when
        // the artist changes.
        onDispose { artists.clear(); albums.clear() }
    }
    // The first back press closes an open album. Only when no album is selected does it close the
    // page.
    BackHandler { if (albumState.selected != null) albums.closeAlbum() else onClose() }
    // Copied into a local val so the nullable payload can be smart-cast inside the lazy item
    // lambdas below.
    val payload = state.payload
    Surface(Modifier.fillMaxSize(), color = Color(0xFF07080B)) {
        Box {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp)) {
                item {
                    TextButton(onClose) { Text("← ZURÜCK", color = artistGold) }
                    // The progress bar and the error text are independent flags, so both can show
                    // at once if the state holds both.
                    if (state.loading) LinearProgressIndicator(color = artistGold)
                    state.error?.let { Text(it, color = artistMuted) }
                }
                // The profile item appears only once a payload exists. Before that, only the back
                // button, loading bar and error are drawn.
                if (payload != null) item {
                    val profile = payload.profile
                    AsyncImage(
                        model = profile.avatar,
                        contentDescription = profile.artistName,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(120.dp).clip(CircleShape).background(Color(0xFF111218))
                    )
                    Spacer(Modifier.height(10.dp))
                    // A verified profile gets " ✓" appended to its name.
                    Text(profile.artistName + if (profile.verified) " ✓" else "", fontWeight = FontWeight.Black, fontSize = 26.sp)
                    Text("${payload.followerCount} Follower", color = artistMuted)
                    // Blank location and bio lines are skipped entirely, not drawn empty.
                    if (profile.location.isNotBlank()) Text(profile.location, color = artistMuted, fontSize = 11.sp)
                    // A guest's tap leads to sign-in through toggleFollow's onNeedsLogin.
                    Button(
                        onClick = { artists.toggleFollow(onNeedsLogin) },
                        colors = ButtonDefaults.buttonColors(containerColor = artistGold),
                    ) { Text(if (guestMode) "ANMELDEN & FOLGEN" else if (payload.following) "ENTFOLGEN" else "FOLGEN", color = Color.Black) }
                    if (profile.bio.isNotBlank()) Text(profile.bio, fontSize = 13.sp)
                }
                item {
                    // Albums are shown even without an artist payload, because they come from the
                    // album model. Opening one passes the whole catalogue in tracks, and retry
                    // reloads this artist's albums.
                    Column { ArtistAlbums(albumState, onOpen = { albums.open(it, tracks) }, onRetry = { albums.loadArtist(ownerId, name) }) }
                }
                if (payload != null) {
                    item {
                        Spacer(Modifier.height(20.dp))
                        Text("Tracks", fontWeight = FontWeight.Black, fontSize = 22.sp)
                    }
                    // Each row queues the artist's full track list. The artist-link handler is a
                    // no-op because this is already the artist's page, and no row actions are
                    // given.
                    items(payload.tracks) { track ->
                        LibraryTrackRow(track, { onPlay(track, payload.tracks) }, { _, _ -> }) {}
                    }
                }
            }
            // Always composed on top of the list. The copy replaces selectedTrackId with
            // currentTrackId, so the playing-track mark comes from the caller and not from the
            // album model. Retry reopens the selected album with true as the third argument.
            AlbumDetailPage(
                albumState.copy(selectedTrackId = currentTrackId),
                onBack = albums::closeAlbum,
                onRetry = { albumState.selected?.let { albums.open(it, tracks, true) } },
                onPlay = onPlay,
            )
        }
    }
}
