/*
 * Serves the car's media-library session. It admits only controllers that the injected predicate
 * trusts and answers fixed navigation ids at once. Every other browse, search, playback or custom
 * command goes through request(), which runs a coroutine on the given scope and completes a Guava
 * future. Each job snapshots the account after beforeRequest and sits in preparing until then and
 * in pending while its block runs, so accountChanged can cancel the running work, invalidate
 * CarLibrary and ask the car to reload its old folders and searches. Failures become session error
 * codes with user-facing messages, or exceptions for playback requests.
 */
package com.telmetec.app

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Folders and songs both ask for grid style; without a cover the artwork falls back to the app's
 * bundled icon resource.
 */
private fun CarNode.toMediaItem(): MediaItem {
    val item = MediaItem.Builder().setMediaId(id)
    val metadata = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setIsBrowsable(browsable)
        .setIsPlayable(playable)
        .setMediaType(
            if (browsable) MediaMetadata.MEDIA_TYPE_FOLDER_MIXED
            else MediaMetadata.MEDIA_TYPE_MUSIC,
        )
        .setExtras(
            Bundle().apply {
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_SINGLE_ITEM, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
            },
        )
        .setArtworkUri(
            Uri.parse(
                cover
                    ?: "android.resource://com.telmetec.app.preview059/${R.drawable.obg_stream_app_icon_source}",
            ),
        )
        .build()
    return item.setMediaMetadata(metadata).build()
}
/**
 * Builds a playable item from the track's audio URI and carries the track details in extras;
 * artwork is set only for a cover that passes trustedObgUri, with no fallback.
 */
private fun Track.toPlaybackItem(): MediaItem {
    val item = MediaItem.Builder().setMediaId(id).setUri(audio)
    val metadata = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setAlbumTitle("OBG STREAM")
        .setIsBrowsable(false)
        .setIsPlayable(true)
        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        .setExtras(
            Bundle().apply {
                putString("genre", genre)
                putBoolean("hiRes", hiRes)
                putInt("streamCount", streamCount)
                putString("production", production)
                putString("label", label)
                putString("ownerId", ownerId)
            },
        )
    cover
        ?.takeIf(::trustedObgUri)
        ?.let(Uri::parse)
        ?.let(metadata::setArtworkUri)
    return item.setMediaMetadata(metadata.build()).build()
}

/**
 * trusted gates every entry point and internal marks this app's own controllers; session is read
 * on each use and may be null, in which case notifications are skipped.
 */
@OptIn(UnstableApi::class)
internal class CarLibraryCallback(
    private val library: CarLibrary,
    private val scope: CoroutineScope,
    private val trusted: (MediaSession.ControllerInfo) -> Boolean,
    private val internal: (MediaSession.ControllerInfo) -> Boolean,
    private val beforeRequest: suspend () -> Unit = {},
    private val resumeItems: (CarAccount) -> MediaSession.MediaItemsWithStartPosition? = { null },
    private val takeOver: suspend () -> Boolean = { false },
    private val currentTrack: () -> String? = { null },
    private val playlistSelected: (CarNode?) -> Unit = {},
    private val actionFeedback: (String) -> Unit = {},
    private val session: () -> MediaLibraryService.MediaLibrarySession?
) : MediaLibraryService.MediaLibrarySession.Callback {
    // Account seen last; accountChanged compares the live account against it to detect a switch.
    private var observed: CarAccount? = library.currentAccount()
    // pending holds jobs whose block runs for a fixed account. preparing holds jobs that are
    // launched but still in beforeRequest; an account change does not cancel these, because they
    // read the account afterwards.
    private val pending = mutableSetOf<Job>()
    private val preparing = mutableSetOf<Job>()
    // Searches the car ran, re-announced after an account switch; rememberSearch caps them at 64.
    private val searches = mutableSetOf<SearchRequest>()
    // Playlist browsed or saved to last; SAVE_TO_PLAYLIST uses it before falling back to
    // CarLibrary's default choice.
    private var targetPlaylist: CarNode? = null
    // Set while a save is in flight, so a second press is refused with an invalid-state result.
    private var savingPlaylist = false

    // Runs on connect, before each request and inside each job, and does nothing while the account
    // is unchanged. Job.cancel takes a CancellationException, so the affected futures report the
    // account change through their CancellationException branch.
    fun accountChanged() {
        val current = library.currentAccount()
        if (current == observed) return
        observed = current
        targetPlaylist = null
        playlistSelected(null)
        pending.toList().forEach { it.cancel(CarAccountChanged()) }
        pending.clear()
        // Invalidation happens before notifying, so the car's reload reaches a library that is
        // already bound to the new account.
        val parents = library.invalidateAccount()
        val retryableSearches = searches.toList()
        searches.clear()
        // Tell the car to reload every parent and search it opened for the old account.
        val activeSession = session() ?: return
        parents.forEach { parentId ->
            val itemCount = when (parentId) {
                CarLibrary.ROOT -> CarLibrary.ROOT_COUNT
                CarLibrary.ALL, CarLibrary.RELEASES,
                CarLibrary.ARTISTS, CarLibrary.ALBUMS,
                CarLibrary.PLAYLISTS, CarLibrary.FAVORITES,
                CarLibrary.RECENT, CarLibrary.DISCOVER -> Int.MAX_VALUE
                else -> 0
            }
            activeSession.notifyChildrenChanged(parentId, itemCount, null)
        }
        // Each remembered search is reported changed with a count of 0, since the library behind
        // its results was cleared.
        retryableSearches.forEach { request ->
            activeSession.notifySearchResultChanged(request.browser, request.query, 0, null)
        }
    }

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ): MediaSession.ConnectionResult {
        // The decision is recorded before any rejection, so refused connections are counted as
        // well.
        CarBrowseDiagnostics.connection(trusted(controller))
        if (!trusted(controller)) return MediaSession.ConnectionResult.reject()
        // Refreshing the account here makes a new connection start from the current account's
        // tree.
        accountChanged()
        // Grants the two custom commands alongside the browse and search library commands.
        val commands = SessionCommands.Builder()
            .add(SessionCommand(TAKE_OVER, Bundle.EMPTY))
            .add(SessionCommand(SAVE_TO_PLAYLIST, Bundle.EMPTY))
            .add(SessionCommand.COMMAND_CODE_LIBRARY_SEARCH)
            .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_ITEM)
            .add(SessionCommand.COMMAND_CODE_LIBRARY_SUBSCRIBE)
            .add(SessionCommand.COMMAND_CODE_LIBRARY_UNSUBSCRIBE)
            .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_CHILDREN)
            .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_LIBRARY_ROOT)
            .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_SEARCH_RESULT)
            .build()
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(commands)
            .build()
    }

    override fun onDisconnected(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ) {
        // Drops the controller's remembered searches, so they are not re-announced to a browser
        // that has left.
        searches.removeAll { it.browser == controller }
    }

    override fun onGetLibraryRoot(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<MediaItem>> {
        CarBrowseDiagnostics.connection(trusted(browser))
        if (!trusted(browser)) return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED))
        accountChanged()
        // Copies the car's extras, then declares search support and grid style for the whole tree.
        val rootParams = MediaLibraryService.LibraryParams.Builder()
            .setExtras(
                Bundle(params?.extras ?: Bundle.EMPTY).apply {
                    putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
                    putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
                    putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
                }
            )
            .build()
        return Futures.immediateFuture(LibraryResult.ofItem(library.root().toMediaItem(), rootParams))
    }

    override fun onGetChildren(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        if (!trusted(browser)) return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED))
        CarBrowseDiagnostics.request(parentId)
        // ROOT and DISCOVER are answered synchronously without the library lock; their pages are
        // not capped at MAX_PAGE, since each has four children.
        val cached = library.navigationChildren(parentId)
        if (cached != null) {
            if (page < 0 || pageSize <= 0) return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            val offset = page.toLong() * pageSize
            val nodes = if (offset >= cached.size) emptyList() else cached.drop(offset.toInt()).take(pageSize)
            CarBrowseDiagnostics.loaded(nodes.size)
            return Futures.immediateFuture(
                LibraryResult.ofItemList(nodes.map { it.toMediaItem() }, params)
            )
        }
        // Every other parent goes through the library under its lock; browsing a playlist, or one
        // of its pages, makes that playlist the save target.
        return libraryFuture(browser) { account ->
            val children = library.children(parentId, page, pageSize, account)
            // Browsing a playlist makes it the target for saving the current track.
            val playlistNode = library.playlistNode(parentId, account)
            if (playlistNode != null) {
                targetPlaylist = playlistNode
                playlistSelected(playlistNode)
            }
            CarBrowseDiagnostics.loaded(children.size)
            LibraryResult.ofItemList(children.map { it.toMediaItem() }, params)
        }
    }

    override fun onGetItem(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        mediaId: String
    ): ListenableFuture<LibraryResult<MediaItem>> {
        if (!trusted(browser)) return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED))
        // Fixed ids bypass the lock; any other id must be a token the library handed out.
        library.navigationItem(mediaId)?.let { return Futures.immediateFuture(LibraryResult.ofItem(it.toMediaItem(), null)) }
        return libraryFuture(browser) { account ->
            LibraryResult.ofItem(library.item(mediaId, account).toMediaItem(), null)
        }
    }

    override fun onSearch(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<Void>> = libraryFuture(browser) { account ->
        val count = library.searchCount(query, account)
        // The search is remembered only after counting succeeds; the car is then told how many
        // results it can page through, at most 100.
        rememberSearch(browser, query)
        session.notifySearchResultChanged(browser, query, count, params)
        LibraryResult.ofVoid(params)
    }

    override fun onGetSearchResult(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = libraryFuture(browser) { account ->
        val nodes = library.search(query, page, pageSize, account)
        // Remembering the search again moves it to the newest slot.
        rememberSearch(browser, query)
        LibraryResult.ofItemList(nodes.map { it.toMediaItem() }, params)
    }

    // mutableSetOf keeps insertion order, so removing and re-adding moves a repeated search to the
    // end, and first() is the oldest search, evicted at 64.
    private fun rememberSearch(browser: MediaSession.ControllerInfo, query: String) {
        searches.remove(SearchRequest(browser, query))
        if (searches.size >= 64) searches.remove(searches.first())
        searches += SearchRequest(browser, query)
    }

    @Suppress("DEPRECATION")
    override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        // Trust is checked and the account refreshed before deciding which kind of request this
        // is.
        if (!trusted(controller)) return Futures.immediateFailedFuture(SecurityException("Mediensteuerung nicht erlaubt."))
        accountChanged()
            // A queue set by this app's own controller, with a nonzero controller version and no
            // obg: ids or search requests, is taken as given once its size and URIs pass the
            // checks below.
            val selfQueue = internal(controller) &&
                controller.controllerVersion != 0 &&
                mediaItems.none { item ->
                    item.mediaId.startsWith("obg:") ||
                        item.requestMetadata.searchQuery != null
                }
        if (selfQueue) {
            return try {
                // A failed require throws IllegalArgumentException, which becomes the generic
                // playlist failure below.
                require(mediaItems.size <= CarLibrary.MAX_QUEUE)
                require(
                    mediaItems.all {
                        trustedObgUri(it.localConfiguration?.uri?.toString())
                    }
                )
                Futures.immediateFuture(
                    MediaSession.MediaItemsWithStartPosition(
                        mediaItems, startIndex, startPositionMs
                    )
                )
            } catch (_: IllegalArgumentException) {
                Futures.immediateFailedFuture(
                    IllegalArgumentException("Ungültige OBG-Wiedergabeliste.")
                )
            }
        }
        // Any other request must be a single item started at index 0 or at an unset index.
        if (mediaItems.size != 1 || (startIndex != 0 && startIndex != C.INDEX_UNSET)) {
            return Futures.immediateFailedFuture(
                IllegalArgumentException("Bitte einen Song auswählen.")
            )
        }
        // onFailure throws the mapped exception on purpose; request() catches it and fails the
        // future with it.
        return request(
            onFailure = { throw playbackError(it) }
        ) { account ->
            val item = mediaItems.single()
            // An empty media id with a search query is a search-to-play request. Otherwise the id
            // is tried as a widget key and then as a library entry token, and the queue always
            // starts at position 0.
            val query = item.requestMetadata.searchQuery
            val selected = if (item.mediaId.isEmpty() && query != null) {
                library.searchSelection(query, account)
            } else {
                library.widgetSelection(item.mediaId, account) ?: library.selection(item.mediaId, account)
            }
            MediaSession.MediaItemsWithStartPosition(
                selected.tracks.map { it.toPlaybackItem() },
                selected.index,
                0L
            )
        }
    }

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle
    ): ListenableFuture<SessionResult> {
        if (!trusted(controller)) return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED))
        return when (customCommand.customAction) {
            SAVE_TO_PLAYLIST -> {
                // Only one save runs at a time; the listener on the returned future clears the
                // flag.
                if (savingPlaylist) return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_INVALID_STATE))
                val target = targetPlaylist
                // A null current track fails at once with feedback, before the save flag is set.
                val track = currentTrack()
                if (track == null) {
                    val message = "Kein Musiktitel ausgewählt. Während Werbung kann kein Song gespeichert werden."
                    actionFeedback(message)
                    return Futures.immediateFuture(
                        SessionResult(SessionError(
                            SessionResult.RESULT_ERROR_BAD_VALUE, message
                        ))
                    )
                }
                // Account at the moment of the press; if the job later runs for a different
                // account, the save aborts.
                val saveAccount = library.currentAccount()
                savingPlaylist = true
                actionFeedback("Wird gespeichert …")
                val future = request(
                    onFailure = {
                        val message = it.message ?: "Titel konnte nicht gespeichert werden."
                        actionFeedback(message)
                        SessionResult(SessionError(
                            when (it) {
                                is CarLoginRequired -> SessionResult.RESULT_ERROR_SESSION_AUTHENTICATION_EXPIRED
                                is IllegalArgumentException -> SessionResult.RESULT_ERROR_BAD_VALUE
                                else -> SessionResult.RESULT_ERROR_IO
                            },
                            message
                        ))
                    }
                ) { account ->
                    if (account != saveAccount) throw CarAccountChanged()
                    // target was captured at the press; without one, CarLibrary picks or creates
                    // the default playlist.
                    val playlist = target ?: library.defaultSavePlaylist(account)
                    val added = library.saveToPlaylist(playlist.id, track, account)
                    // The saved playlist becomes the target only while the same track is still
                    // current.
                    if (currentTrack() == track) {
                        targetPlaylist = playlist
                        playlistSelected(playlist)
                    }
                    // Both the playlist folder and the playlist list are told to reload, matching
                    // the caches that saveToPlaylist dropped.
                    this@CarLibraryCallback.session()?.notifyChildrenChanged(
                        playlist.id,
                        Int.MAX_VALUE,
                        null
                    )
                    this@CarLibraryCallback.session()?.notifyChildrenChanged(
                        CarLibrary.PLAYLISTS,
                        Int.MAX_VALUE,
                        null
                    )
                    val message = "Zu $added hinzugefügt"
                    actionFeedback(message)
                    // The message goes under the custom browser action result key so the car can
                    // show it.
                    SessionResult(
                        SessionResult.RESULT_SUCCESS,
                        Bundle().apply {
                            putString(
                                "androidx.media.utils.extras.KEY_CUSTOM_BROWSER_ACTION_RESULT_MESSAGE",
                                message
                            )
                        }
                    )
                }
                // Runs on success, failure or cancellation alike and clears the single-save guard.
                future.addListener(
                    { savingPlaylist = false },
                    MoreExecutors.directExecutor()
                )
                future
            }
            // TAKE_OVER reports success only when takeOver() returns true; any failure becomes an
            // I/O error.
            TAKE_OVER -> request({ SessionResult(SessionResult.RESULT_ERROR_IO) }
            ) { if (takeOver()) SessionResult(SessionResult.RESULT_SUCCESS) else SessionResult(SessionResult.RESULT_ERROR_IO) }
            else -> super.onCustomCommand(session, controller, customCommand, args)
        }
    }

    @Suppress("DEPRECATION")
    override fun onPlaybackResumption(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        // Without a saved queue from resumeItems, the empty query passes searchSelection because
        // blank queries are allowed there, yielding up to 500 catalog tracks from index 0.
        if (!trusted(controller)) return Futures.immediateFailedFuture(SecurityException("Mediensteuerung nicht erlaubt."))
        // Without a saved queue, fall back to the library's selection for an empty search.
        return request(
            onFailure = { throw playbackError(it) }
        ) { account ->
            resumeItems(account)
                ?: library.searchSelection("", account).let { selected ->
                    MediaSession.MediaItemsWithStartPosition(
                        selected.tracks.map { track -> track.toPlaybackItem() }, selected.index, 0L
                    )
                }
        }
    }

    // Adding items outside a chosen list is not supported; every call fails.
    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>
    ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFailedFuture(
        UnsupportedOperationException("Bitte einen Song aus einer Liste auswählen.")
    )

    // Maps each failure to a LibraryResult error. A missing login becomes authentication expired
    // and any cancellation, account changes included, becomes session disconnected. Bad input
    // becomes a bad value with its own message, and anything else an I/O error.
    private fun <T : Any> libraryFuture(
        controller: MediaSession.ControllerInfo,
        block: suspend (CarAccount) -> LibraryResult<T>
    ): ListenableFuture<LibraryResult<T>> {
        if (!trusted(controller)) {
            return Futures.immediateFuture(
                LibraryResult.ofError<T>(LibraryResult.RESULT_ERROR_PERMISSION_DENIED)
            )
        }
        return request({ error ->
                CarBrowseDiagnostics.failed(error)
                val code = when (error) {
                    is CarLoginRequired ->
                        LibraryResult.RESULT_ERROR_SESSION_AUTHENTICATION_EXPIRED
                    is CancellationException ->
                        LibraryResult.RESULT_ERROR_SESSION_DISCONNECTED
                    is IllegalArgumentException -> LibraryResult.RESULT_ERROR_BAD_VALUE
                    else -> LibraryResult.RESULT_ERROR_IO
                }
                val message = when (error) {
                    is CarLoginRequired -> "Bitte zuerst in der OBG STREAM App anmelden."
                    is CancellationException -> "Konto geändert. Bibliothek neu öffnen."
                    is IllegalArgumentException -> error.message ?: "Bibliothek bitte neu öffnen."
                    else -> "Bibliothek konnte nicht geladen werden. Bitte erneut versuchen."
                }
                LibraryResult.ofError<T>(SessionError(code, message))
            }, block)
    }

    // Launches lazily, so the job is in preparing and has its completion handler before it runs.
    // The future completes from the block's result, from onFailure, or, if the job ended without
    // either, from the completion handler.
    private fun <T> request(
        onFailure: (Exception) -> T,
        block: suspend (CarAccount) -> T
    ): ListenableFuture<T> {
        // Detecting an account switch before launch cancels the stale pending jobs first.
        accountChanged()
        val future = SettableFuture.create<T>()
        lateinit var job: Job
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // The account is checked again after beforeRequest, because that hook suspends and
                // the account may change meanwhile.
                beforeRequest()
                accountChanged()
                val account = library.currentAccount()
                // Moving the job into pending only now means an account change can cancel it from
                // this point on, and the account read above is the one the block runs for.
                preparing.remove(job)
                pending += job
                val result = block(account)
                // A result computed for an account that is no longer current is discarded as
                // CarAccountChanged.
                if (!library.isCurrent(account)) throw CarAccountChanged()
                future.set(result)
            } catch (error: Exception) {
                // onFailure may throw on purpose, as the playback paths do, and that exception
                // fails the future.
                try {
                    future.set(onFailure(error))
                } catch (fallbackError: Exception) {
                    future.setException(fallbackError)
                }
            } finally {
                pending.remove(job)
                preparing.remove(job)
            }
        }
        preparing += job
        // Covers jobs that were cancelled or ended before setting the future, such as by close()
        // or by the scope's cancellation, so the future does not stay incomplete.
        job.invokeOnCompletion { cause ->
            pending.remove(job)
            preparing.remove(job)
            if (!future.isDone) {
                try {
                    future.set(
                        onFailure(
                            cause as? Exception
                                ?: CancellationException("Dienst beendet.")
                        )
                    )
                } catch (error: Exception) {
                    future.setException(error)
                }
            }
        }
        // Cancelling the future from the caller's side cancels the job.
        future.addListener({ if (future.isCancelled) job.cancel() }, MoreExecutors.directExecutor())
        job.start()
        return future
    }

    // For playback requests, login errors pass through and bad input keeps its message;
    // cancellation becomes CarAccountChanged and everything else a generic load error.
    private fun playbackError(error: Exception): Exception = when (error) {
        is CarLoginRequired -> error
        is CancellationException -> CarAccountChanged()
        is IllegalArgumentException -> IllegalArgumentException(error.message ?: "Ungültige Auswahl.")
        else ->
            IllegalStateException("Bibliothek konnte nicht geladen werden. Bitte erneut versuchen.")
    }

    // Cancels both queued and running jobs, forgets the remembered searches and clears the
    // library's tokens and caches; nothing is sent to the car.
    fun close() {
        preparing.toList().forEach { it.cancel() }
        preparing.clear()
        pending.toList().forEach { it.cancel() }
        pending.clear()
        searches.clear()
        library.invalidateAccount()
    }

    // Data class equality lets rememberSearch find a browser's query to move or remove it.
    private data class SearchRequest(
        val browser: MediaSession.ControllerInfo,
        val query: String
    )

    companion object {
        /**
         * Reuses the action string defined by CarPlaylistActions.ADD.
         */
        const val SAVE_TO_PLAYLIST = CarPlaylistActions.ADD
        const val TAKE_OVER = "com.telmetec.app.TAKE_OVER_PLAYBACK"
    }
}
