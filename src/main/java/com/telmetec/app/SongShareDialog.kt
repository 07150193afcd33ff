/*
 * Shows a Compose alert dialog for sharing one track, with share and copy actions whose callbacks
 * report success. Success closes the dialog through onDismiss; failure keeps it open and shows a
 * German hint below the title and artist.
 */
package com.telmetec.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun SongShareDialog(
    track: Track,
    onDismiss: () -> Unit,
    onShare: () -> Boolean,
    onCopy: () -> Boolean
) {
    // Keyed on track.id, so a stale hint is cleared when the dialog shows a different track.
    var message by remember(track.id) { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Abbrechen")
            }
        },
        title = { Text("Song teilen") },
        text = {
            Column {
                Text(track.title)
                Text(track.artist)
                message?.let { Text(it) }
                TextButton(
                    onClick = {
                        val shared = onShare()
                        if (shared) {
                            onDismiss()
                        } else {
                            // Failure keeps the dialog open so the user can still use the copy
                            // button below.
                            message = "Teilen ist momentan nicht verfügbar. Du kannst den Link kopieren."
                        }
                    }
                ) {
                    Text("Link teilen")
                }
                TextButton(
                    onClick = {
                        val copied = onCopy()
                        if (copied) {
                            onDismiss()
                        } else {
                            message = "Der Songlink konnte nicht kopiert werden."
                        }
                    }
                ) {
                    Text("Link kopieren")
                }
            }
        }
    )
}
