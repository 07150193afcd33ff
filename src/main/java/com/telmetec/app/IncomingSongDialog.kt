/*
 * Shows a shared song from an IncomingSongState and leaves every reaction to the caller through
 * callbacks; neither composable changes the state. IncomingSongDialog covers loading, track
 * details, messages and retry. IncomingSongGate asks the user to continue as a guest or log in.
 * When the state holds a final error with no track, the gate hands off to IncomingSongDialog
 * instead.
 */
package com.telmetec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun IncomingSongDialog(
  state: IncomingSongState,
  onDismiss: () -> Unit,
  onRetry: () -> Unit,
  onPlay: (Track) -> Unit,
  onArtist: ((Track) -> Unit)? = null
) {
  // Returning before AlertDialog means a closed state emits no UI; a later recomposition with open
  // set to true brings the dialog back.
  if (!state.open) return
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        enabled = !state.loading && !state.track?.audio.isNullOrBlank(),
        onClick = { state.track?.let(onPlay) }
      ) { Text("JETZT SPIELEN") }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("LATER") } },
    title = { Text("Geteilter Song") },
    text = {
      Column(
        Modifier.fillMaxWidth().heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // The spinner and the track block are independent checks, so both can appear together
        // while a known track is still loading.
        if (state.loading) {
          CircularProgressIndicator()
          Text("Song wird geladen…")
        }
        state.track?.let { track ->
          Box(
            Modifier.size(104.dp).align(Alignment.CenterHorizontally).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
          ) {
            // The label is drawn first, so a loaded cover that fills the box is stacked over it
            // and hides it.
            Text("OBG STREAM", style = MaterialTheme.typography.labelSmall)
            // Only secure remote covers are loaded over the placeholder label
            track.cover?.takeIf { it.startsWith("https://") }?.let { cover ->
              AsyncImage(model = cover, contentDescription = "Cover von ${track.title}", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
          }
          Text(track.title, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
          Text(track.artist, maxLines = 2, overflow = TextOverflow.Ellipsis)
          if (onArtist != null) {
            // The button stays enabled while either field is non-blank; for example, a blank
            // ownerId with artist "X" still enables it.
            TextButton(enabled = !state.loading && !(track.ownerId.isBlank() && track.artist.isBlank()), onClick = { onArtist(track) }) { Text("KÜNSTLERPROFIL") }
          }
        }
        state.message?.let { Text(it) }
        // Retry depends only on canRetry, not on loading.
        if (state.canRetry) TextButton(onClick = onRetry) { Text("ERNEUT VERSUCHEN") }
      }
    }
  )
}


@Composable
fun IncomingSongGate(
  state: IncomingSongState,
  onDismiss: () -> Unit,
  onGuest: () -> Unit,
  onLogin: () -> Unit
) {
  // A final error with nothing to show or retry is displayed directly instead of asking for login
  if (state.message != null && !state.canRetry && !state.loading && state.track == null) {
    // Play and retry get no-op callbacks, and with a null track the play button stays disabled;
    // this dialog still returns early if state.open is false.
    IncomingSongDialog(state = state, onDismiss = onDismiss, onRetry = {}, onPlay = {}, onArtist = null)
    return
  }
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Both choices sit in a Column inside the confirm slot, so they stack vertically.
        TextButton(onClick = onGuest) { Text("WEITER ALS GAST") }
        TextButton(onClick = onLogin) { Text("LOGIN / ACCOUNT") }
      }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("LATER") } },
    title = { Text("Song öffnen") },
    text = { Text("Melde dich an oder höre als Gast weiter.") }
  )
}
