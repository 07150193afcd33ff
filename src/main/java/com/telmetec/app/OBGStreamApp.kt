/*
 * Builds the Compose root for the legacy phone screen. While the session check runs it shows a
 * spinner, without login or guest mode it shows the sign-in form, and otherwise it shows a
 * scaffold with the player panel, the tab bar and the chosen tab. Over that it stacks, in drawing
 * order, the artist page, the native clips or messages surface, the web portal, and then the
 * incoming-song, share, guest-preview and playback-conflict dialogs, so later layers cover earlier
 * ones. Every play goes through play and claimAndPlay, which remember the track for the conflict
 * dialog and claim the session before the player starts.
 */
package com.telmetec.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The Compose app of LegacyPhoneActivity: session and sign-in, the tabs of MainTab, and the dialogs
 * and surfaces laid over them. The view models are the activity's; incoming is made by the activity.
 */
@Composable
fun OBGStreamApp(incoming: IncomingSongViewModel, websiteRequest: String?, onWebsiteHandled: () -> Unit) {
    // Each viewModel() call returns the instance kept by the nearest ViewModelStoreOwner, so these
    // survive recomposition and configuration changes.
    val main: MainViewModel = viewModel()
    val session: PlaybackSessionViewModel = viewModel()
    val player: PlayerViewModel = viewModel()
    val guest: GuestAccessViewModel = viewModel()
    val library: LibraryViewModel = viewModel()
    val appState by main.state.collectAsState()
    val incomingState by incoming.state.collectAsState()
    val claim by session.state.collectAsState()
    val playing by player.state.collectAsState()
    val guestPending by guest.pendingTrackId.collectAsState()
    val context = LocalContext.current

    // rememberSaveable keeps the chosen tab across recreation, while the overlay states below use
    // remember and reset then.
    var tab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    // The track whose share dialog is open; null hides the dialog.
    var share by remember { mutableStateOf<Track?>(null) }
    // The track a playback conflict is about, played again when the user takes over.
    var claimed by remember { mutableStateOf<Pair<Track, List<Track>>?>(null) }
    // (ownerId, name) of the artist page shown over the tabs.
    var artist by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The portal stays open after it has handled the request (which clears websiteRequest), so the
    // request is latched here: (feature, primary surface).
    var portal by remember { mutableStateOf<Pair<OBGWebFeature, Boolean>?>(null) }
    // Keyed on websiteRequest, so each new non-null request opens the portal as the primary
    // surface. When the request is later cleared to null, the effect reruns but leaves portal as
    // it is.
    LaunchedEffect(websiteRequest) { if (websiteRequest != null) portal = OBGWebFeature.WEBSITE to true }
    // MORE's native surfaces over the tabs: CLIPS (and its clip preparation) or MESSAGES.
    var native by remember { mutableStateOf<OBGWebFeature?>(null) }
    // Switches the CLIPS surface from the clip list to the preparation screen. Nothing resets it
    // when native changes, so reopening CLIPS shows whichever of the two screens was last.
    var prepare by remember { mutableStateOf(false) }

    // Builds the chart's playable list in top100 order: each entry uses the catalogue track with
    // the same id, otherwise a Track made from the entry's own fields. Example: entries for ids 7
    // and 9 with only 7 in tracks give the catalogue track 7 and a built track 9. The result
    // always has one element per entry, which Chart relies on when it zips the two.
    val chart = appState.top100.map { e -> appState.tracks.find { it.id == e.trackId } ?: Track(e.trackId, e.title, e.artist, "AI Music", e.cover, e.audio, e.hiRes) }

    // Every play claims this device's playback slot first; a guest hears a preview only.
    fun claimAndPlay(track: Track, queue: List<Track>, previewLimitMs: Long? = null, force: Boolean = false) {
        // Stored before claiming, so the conflict dialog's take-over can replay the same track and
        // queue with force.
        claimed = track to queue
        // player.play is handed to session.claim as a callback rather than called here, so the
        // claim decides whether and when playback starts.
        session.claim(force) { player.play(track, queue, previewLimitMs) }
    }
    fun play(track: Track, queue: List<Track>) {
        // For guests, guest.select gates the play: on true the track plays alone as a preview
        // capped at PreviewEnvelope.LIMIT_MS, and on false nothing plays here.
        if (!appState.guestMode) claimAndPlay(track, queue)
        else if (guest.select(track.id)) claimAndPlay(track, listOf(track), PreviewEnvelope.LIMIT_MS)
    }
    fun openArtist(ownerId: String, name: String) { artist = ownerId to name }
    // HOME and TOP 100 rows like a track and add it to a playlist, as the library's rows do.
    LaunchedEffect(appState.user?.id) { if (appState.loggedIn) library.refresh() }
    // Each change of the current track id records one stream for the new id. A null id records
    // nothing, and the same id again without a change in between does not fire.
    LaunchedEffect(playing.current?.id) { playing.current?.id?.let(library::recordStream) }
    // The lambda emits nothing unless loggedIn, so guest rows get no like or playlist actions.
    val rowActions: @Composable (Track) -> Unit = { if (appState.loggedIn) { LikeAction(library, it); AddToPlaylistAction(library, it) } }
    // CLIPS and MESSAGES open native surfaces; every other feature opens the portal as a secondary
    // surface.
    fun openFeature(feature: OBGWebFeature) { if (feature == OBGWebFeature.CLIPS || feature == OBGWebFeature.MESSAGES) native = feature else portal = feature to false }
    // The radio mix: the playable catalogue shuffled, played as any tapped track.
    fun radioMix() = appState.tracks.filter { !it.audio.isNullOrBlank() }.shuffled().let { q -> q.firstOrNull()?.let { play(it, q) } }

    // The screens paint light on near-black and leave many text colours to the theme.
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFE1B84A), background = Color(0xFF07080B), surface = Color(0xFF07080B))) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Order matters here: the session check wins over everything, and a missing login
            // without guest mode shows the sign-in form.
            when {
                appState.checkingSession -> Waiting()
                !appState.loggedIn && !appState.guestMode -> SignIn(appState, main)
                else -> Scaffold(
                    bottomBar = {
                        Column {
                            // PlayerPanel returns early while no track is current, so the bottom
                            // bar then holds only the tab bar.
                            PlayerPanel(player, viewModel())
                            NavigationBar {
                                MainTab.entries.forEach { t ->
                                    NavigationBarItem(selected = tab == t, onClick = { tab = t }, icon = { Text(t.icon) }, label = { Text(t.label, maxLines = 1, style = MaterialTheme.typography.labelSmall) })
                                }
                            }
                        }
                    }
                ) { inner ->
                    Column(Modifier.padding(inner).fillMaxSize()) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(appState.user?.name ?: "Gast", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            // Guests leave guest mode to sign in, while signed-in users log out.
                            if (appState.guestMode) TextButton(onClick = main::exitGuest) { Text("Anmelden") }
                            else TextButton(onClick = main::logout) { Text("Abmelden") }
                        }
                        if (appState.contentLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                        // The content message and the claim's message each show as a banner;
                        // listOfNotNull drops whichever is null.
                        listOfNotNull(appState.contentMessage, claim.message).forEach { Text(it, Modifier.fillMaxWidth().background(Color(0xFF3A2E10)).padding(12.dp)) }
                        when (tab) {
                            MainTab.HOME -> TrackList(appState.tracks, onPlay = { play(it, appState.tracks) }, onShare = { share = it }, actions = rowActions)
                            MainTab.DISCOVER -> Artists(appState.tracks, ::openArtist)
                            MainTab.TOP100 -> Chart(appState, chart, onPlay = { play(it, chart) }, actions = rowActions)
                            // The account block is passed as trailing content and is emitted only
                            // for signed-in users.
                            MainTab.LIBRARY -> LibraryTab(library, appState.tracks, ::play, ::openArtist) { if (appState.loggedIn) AccountBlock(appState.user, viewModel(), viewModel(), viewModel(), main::refreshSessionUser, main::logout) }
                            MainTab.STUDIO -> StudioTab(viewModel(), appState.user, appState.tracks, main::refreshContent)
                            // The first argument is true only for the role admin or administrator,
                            // and a null role gives false. The last argument tells whether any
                            // catalogue track has audio, which radioMix needs in order to play
                            // anything.
                            MainTab.MORE -> OBGMoreScreen(appState.user?.role.let { it == "admin" || it == "administrator" }, appState.guestMode, ::openFeature, { tab = it }, ::radioMix, player::pause, playing.current?.title, appState.tracks.any { !it.audio.isNullOrBlank() })
                        }
                    }
                }
            }
            // The artist page covers the tabs. Its sign-in action both closes the page and leaves
            // guest mode.
            artist?.let { (ownerId, name) -> ArtistPage(ownerId, name, viewModel(), viewModel(), appState.tracks, appState.guestMode, { artist = null; main.exitGuest() }, ::play, { artist = null }, playing.current?.id) }
            when (native) {
                OBGWebFeature.CLIPS -> Surface(Modifier.fillMaxSize()) {
                    // In preparation mode, closing returns to the clip list and the other action
                    // opens the clips portal over this surface. Only the clip-list branch
                    // registers a back handler that closes CLIPS.
                    if (prepare) OBGClipPreparationScreen({ prepare = false }) { portal = OBGWebFeature.CLIPS to false }
                    else { BackHandler { native = null }; OBGNativeClipsScreen(viewModel(), OBGClipPreparationPolicy.mayPrepare(appState.user?.role, appState.user?.artistApproved == true, appState.loggedIn, appState.guestMode), { prepare = true }, { native = null }) { portal = OBGWebFeature.CLIPS to false } }
                }
                // An absent user id is passed as an empty string.
                OBGWebFeature.MESSAGES -> Surface(Modifier.fillMaxSize()) { OBGNativeMessagesScreen(viewModel(), appState.user?.id.orEmpty()) { native = null } }
                else -> Unit
            }
            // The website request opens the portal as the primary surface, MORE's features as secondary ones.
            portal?.let { (feature, primary) -> Surface(Modifier.fillMaxSize()) { OBGWebPortalScreen(feature, appState.loggedIn, primary, playing.isPlaying, websiteRequest.takeIf { primary }, onWebsiteHandled, player::pause, main::syncPortalSession) { portal = null } } }

            // The gate shows only for an open incoming song while nobody is signed in, guest mode
            // is off and waitForLogin has not been chosen, so it hides once the user picks login.
            if (incomingState.open && !appState.checkingSession && !appState.loggedIn && !appState.guestMode && !incomingState.waitingForLogin) {
                IncomingSongGate(incomingState, onDismiss = incoming::close, onGuest = main::continueAsGuest, onLogin = incoming::waitForLogin)
            }
            // The incoming-song dialog is emitted only with a session or in guest mode. When
            // choose or chooseArtist returns null, the tap does nothing.
            if (appState.loggedIn || appState.guestMode) {
                IncomingSongDialog(
                    incomingState,
                    onDismiss = incoming::close,
                    onRetry = incoming::retry,
                    onPlay = { incoming.choose(it.id)?.let { t -> play(t, appState.tracks) } },
                    onArtist = { incoming.chooseArtist(it.id)?.let { t -> openArtist(t.ownerId, t.artist) } }
                )
            }
            // Sharing and copying both take the same track as the dialog.
            share?.let { t -> SongShareDialog(t, onDismiss = { share = null }, onShare = { PublicLinks.share(context, t) }, onCopy = { PublicLinks.copy(context, t) }) }
            // onDismissRequest does nothing, so a tap outside leaves the preview prompt open until
            // one of its buttons is used. The confirmed id is looked up first among the incoming
            // song's guest tracks, then in the catalogue plus the chart.
            if (appState.guestMode && guestPending != null) {
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text("Als Gast hören") },
                    text = { Text("Als Gast hörst du eine Vorschau von 30 Sekunden. Mit Konto hörst du ganze Songs.") },
                    confirmButton = {
                        TextButton(onClick = {
                            val id = guest.continuePreview()
                            (incoming.selectedGuestTrack(id) ?: (appState.tracks + chart).find { it.id == id })?.let { claimAndPlay(it, listOf(it), PreviewEnvelope.LIMIT_MS) }
                        }) { Text("Vorschau hören") }
                    },
                    dismissButton = { TextButton(onClick = { guest.chooseAuthentication(); main.exitGuestForAuth("login") }) { Text("Anmelden") } }
                )
            }
            // The take-over button replays the remembered track and queue with force = true; if
            // claimed is null it does nothing.
            claim.conflict?.let { c ->
                AlertDialog(
                    onDismissRequest = session::clearConflict,
                    title = { Text("Wiedergabe auf anderem Gerät") },
                    text = { Text(claim.conflictMessage ?: c.deviceName) },
                    confirmButton = { TextButton(onClick = { claimed?.let { (t, q) -> claimAndPlay(t, q, force = true) } }) { Text("Übernehmen") } },
                    dismissButton = { TextButton(onClick = session::clearConflict) { Text("Abbrechen") } }
                )
            }
        }
    }
}

/** A plain wait. */
@Composable
private fun Waiting() {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text("Wird geladen…")
    }
}

@Composable
private fun SignIn(appState: AppUiState, main: MainViewModel) {
    // Only the authMode "register" shows the name and artist fields; any other value gives the
    // login form.
    val register = appState.authMode == "register"
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Switching the chip back to listener keeps the artist fields' contents, and register still
    // sends them, with the role listener.
    var artist by rememberSaveable { mutableStateOf(false) }
    var spotify by rememberSaveable { mutableStateOf("") }
    var tiktok by rememberSaveable { mutableStateOf("") }
    var other by rememberSaveable { mutableStateOf("") }
    var owner by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("OBG STREAM", style = MaterialTheme.typography.headlineMedium)
        Text(if (register) "Registrieren" else "Anmelden", style = MaterialTheme.typography.titleMedium)
        if (register) OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-Mail") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Passwort") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        if (register) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!artist, { artist = false }, { Text("Hörer") })
                FilterChip(artist, { artist = true }, { Text("Artist") })
            }
            if (artist) {
                OutlinedTextField(spotify, { spotify = it }, Modifier.fillMaxWidth(), label = { Text("Spotify-Artist-Link") }, singleLine = true)
                OutlinedTextField(tiktok, { tiktok = it }, Modifier.fillMaxWidth(), label = { Text("TikTok-Artist-Link") }, singleLine = true)
                OutlinedTextField(other, { other = it }, Modifier.fillMaxWidth(), label = { Text("Anderer Artist-Link") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(owner, { owner = it })
                    Text("Ich bin Inhaber dieses Artist-Profils.")
                }
            }
        }
        appState.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (appState.loading) CircularProgressIndicator()
        Button(
            enabled = !appState.loading,
            onClick = {
                if (register) main.register(name, email, password, if (artist) "artist" else "listener", spotify, tiktok, other, owner)
                else main.login(email, password)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (register) "Registrieren" else "Anmelden") }
        // Switching between login and register goes through exitGuestForAuth with the name of the
        // other mode.
        TextButton(enabled = !appState.loading, onClick = { main.exitGuestForAuth(if (register) "login" else "register") }) {
            Text(if (register) "Schon ein Konto? Anmelden" else "Neu hier? Registrieren")
        }
        TextButton(enabled = !appState.loading, onClick = main::continueAsGuest) { Text("Weiter als Gast") }
    }
}

@Composable
private fun TrackList(tracks: List<Track>, onPlay: (Track) -> Unit, onShare: (Track) -> Unit, actions: @Composable (Track) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        items(tracks) { t ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).clickable { onPlay(t) }) {
                    Text(t.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(t.artist, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
                actions(t)
                TextButton(onClick = { onShare(t) }) { Text("Teilen") }
            }
        }
    }
}

/** The catalogue's artists, each opening its artist page. */
@Composable
private fun Artists(tracks: List<Track>, onOpen: (ownerId: String, name: String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        // One row per artist key: the ownerId, or the artist name when ownerId is blank. The first
        // track with that key supplies the shown name, so two tracks with a blank owner and the
        // artist "A" collapse into one row. distinctBy also keeps the lazy-list keys unique.
        items(tracks.distinctBy { it.ownerId.ifBlank { it.artist } }, key = { it.ownerId.ifBlank { it.artist } }) { t ->
            Text(t.artist, Modifier.fillMaxWidth().clickable { onOpen(t.ownerId, t.artist) }.padding(16.dp))
        }
    }
}

@Composable
private fun Chart(appState: AppUiState, tracks: List<Track>, onPlay: (Track) -> Unit, actions: @Composable (Track) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Text("AI Top 100 · ${appState.top100Mode.uppercase()}", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
            if (!appState.top100Released) Text("Noch nicht veröffentlicht.", Modifier.padding(horizontal = 16.dp))
        }
        // zip pairs each entry with the track at the same index and stops at the shorter list.
        // entryId must be unique within top100, since LazyColumn rejects duplicate keys.
        items(appState.top100.zip(tracks), key = { it.first.entryId }) { (e, t) ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${e.position}", Modifier.padding(end = 12.dp), style = MaterialTheme.typography.titleMedium)
                Column(Modifier.weight(1f).clickable { onPlay(t) }) {
                    Text(e.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(e.artist, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
                // The movement states up, down and new map to arrows or NEU, and any other value
                // shows a dash, followed by the vote count.
                Text(when (e.movementState) { "up" -> "▲"; "down" -> "▼"; "new" -> "NEU"; else -> "–" } + "  ${e.votes}")
                actions(t)
            }
        }
    }
}
