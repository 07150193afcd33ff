/*
 * A Compose screen lets the user pick a local MP4 through the system document picker and runs
 * OBGClipLocalInspector.inspect on it. The resulting probe goes through
 * OBGClipPreparationPolicy.evaluate to show size, duration, resolution, blocking issues and
 * advice. Data flows one way: a picker result resets selected, probe and error and bumps a
 * counter, a launched effect then fills in probe or error, and the check is recomputed from probe
 * on every recomposition. Only an accepted check shows the inline preview and enables the button
 * that calls onOpenWebUpload. Nothing is uploaded from here.
 */
package com.telmetec.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.Locale

internal val PreparationGold = Color(0xFFE1B84A)

@Composable
fun OBGClipPreparationScreen(onClose: () -> Unit, onOpenWebUpload: () -> Unit) {
    val context = LocalContext.current
    var selected by remember { mutableStateOf<Uri?>(null) }
    var probe by remember { mutableStateOf<OBGClipProbe?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }
    // The counter changes on every picker result, even when the same URI comes back and selected
    // therefore stays equal.
    var picks by remember { mutableStateOf(0) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        // Probe and error are cleared at once so the previous file's results and preview disappear
        // while the new check runs.
        selected = it; probe = null; error = null; picks++
    }
    // Keyed on each pick, the same file again included, so each new pick restarts the check and
    // cancels one still running. A cancelled pick sets null, ends the progress and returns early,
    // leaving the cleared state.
    LaunchedEffect(selected, picks) {
        checking = selected != null
        val uri = selected ?: return@LaunchedEffect
        val result = OBGClipLocalInspector.inspect(context, uri)
        probe = result.getOrNull()
        // A failure shows its exception message. A failure with a null message, or a result with
        // no probe, falls back to the generic text.
        error = result.exceptionOrNull()?.message ?: if (probe == null) "Video konnte nicht geprüft werden." else null
        checking = false
    }
    // The check is null while no probe exists, so every check?. read below treats that case as not
    // accepted.
    val check = probe?.let(OBGClipPreparationPolicy::evaluate)
    BackHandler { onClose() }
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF08090C))
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("← Module") }
            Text("CLIP VORBEREITEN", color = PreparationGold, style = MaterialTheme.typography.titleLarge)
        }
        Text("Video vor dem Upload prüfen", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text("MP4 · maximal 60 Sekunden · maximal 250 MB · Hochformat 9:16 empfohlen", color = Color.LightGray)
        Button(onClick = { picker.launch(arrayOf("video/mp4")) }) { Text("MP4 lokal auswählen") }
        if (checking) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = Color(0xFFFFB4AB)) }
        probe?.let { p ->
            Text(p.displayName ?: "Ausgewähltes Video", color = Color.White)
            // Sizes use decimal megabytes and a German decimal comma: 12_345_678 bytes becomes
            // 12.345678, shown as "12,3 MB".
            Text("Dateigröße: ${p.bytes?.let { "%.1f MB".format(Locale.GERMANY, it / 1_000_000.0) } ?: "unbekannt"}", color = Color.LightGray)
            // Duration is converted from milliseconds: 45_200 ms becomes 45.2, shown as "45,2 s".
            // A missing width or height prints "?".
            Text("Dauer: ${p.durationMs?.let { "%.1f s".format(Locale.GERMANY, it / 1000.0) } ?: "unbekannt"} · Auflösung: ${p.displayWidth ?: "?"} × ${p.displayHeight ?: "?"}", color = Color.LightGray)
            check?.blockingIssues?.forEach { Text("✕ $it", color = Color(0xFFFFB4AB)) }
            check?.advice?.forEach { Text("• $it", color = Color.LightGray) }
            if (check?.acceptedForWebSubmission == true) {
                Text("✓ Lokale Video-Prüfung bestanden", color = PreparationGold)
                // Selected is the URI that produced this probe, because every new pick clears
                // probe before the next check fills it.
                selected?.let { OBGClipLocalPreview(it) }
            }
        }
        HorizontalDivider(color = Color.DarkGray)
        Text("Die Veröffentlichung läuft derzeit über den bestehenden OBG-CLIPS-Upload. Die Datei muss dort erneut ausgewählt werden. Es findet hier kein automatischer Upload statt.", color = Color.LightGray)
        // The web upload button uses the same acceptance flag as the preview, so it stays disabled
        // while checking, after an error, or when issues block the file.
        Button(onClick = onOpenWebUpload, enabled = check?.acceptedForWebSubmission == true) { Text("Zum geschützten OBG-CLIPS-Upload") }
        TextButton(onClick = onClose) { Text("← Zurück") }
    }

}

/**
 * The preview plays the selected clip in an ExoPlayer inside a PlayerView held to a 9:16 frame.
 */
@OptIn(UnstableApi::class)
@Composable
private fun OBGClipLocalPreview(uri: Uri) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // A new player is built for each URI and set up without autoplay. It is given media audio
    // attributes with audio focus handling turned on, and it pauses when audio becomes noisy.
    val player = remember(uri) { ExoPlayer.Builder(context).build().apply { setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true); setHandleAudioBecomingNoisy(true); setMediaItem(MediaItem.fromUri(uri)); playWhenReady = false; prepare() } }
    // Keying on the player means a URI change disposes the old effect, which releases the old
    // player before the new one is observed.
    DisposableEffect(player, lifecycle) {
        // The player pauses when the host lifecycle pauses or stops. It is not resumed
        // automatically afterwards.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) player.pause() }
        lifecycle.lifecycle.addObserver(observer)
        // The observer is removed before the player is released, so no lifecycle event can reach a
        // released player.
        onDispose { lifecycle.lifecycle.removeObserver(observer); player.stop(); player.release() }
    }
    Box(Modifier.fillMaxWidth().heightIn(max = 430.dp), contentAlignment = Alignment.Center) {
        // The factory runs once per view, and update reattaches the current player on
        // recomposition. Width is capped at 250 dp, so a full-height frame measures about 250 ×
        // 444 dp within the 430 dp box limit.
        AndroidView(factory = { c -> PlayerView(c).apply { useController = true; setPlayer(player) } }, modifier = Modifier.widthIn(max = 250.dp).fillMaxWidth().aspectRatio(9f / 16f), update = { it.player = player })
    }
}
