/*
 * Builds a paged browse tree, search results and playback queues over a CarCatalogSource, for one
 * account at a time. Every public entry point takes a CarAccount ticket and runs under one Mutex.
 * After each awaited source call the ticket is checked again, so an account switch aborts the
 * request with CarAccountChanged instead of mixing data from two accounts. Navigation ids are
 * fixed strings, while every other node id is a random token that maps back to a playlist, album,
 * artist, page range or track entry. Fetched lists are cached for 30 seconds, and the full catalog
 * feeds search, favorites, history, artists and newest releases.
 */
package com.telmetec.app

import android.os.SystemClock
import java.net.URI
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Accepts only HTTPS URLs without user info on the catalog host, or under /stream/ on the media host.
fun trustedObgUri(value: String?): Boolean = runCatching {
    // Null, blank or overlong input is refused before parsing; any exception thrown while parsing
    // yields false through runCatching.
    if (value.isNullOrBlank() || value.length > 4096) return@runCatching false
    val uri = URI(value)
    val obg = URI(AppConfig.BASE_URL)
    val media = URI(AppConfig.MEDIA_URL)
    // A missing port (-1) counts as 443, so an explicit :443 and no port compare as equal.
    val port = uri.port.takeIf { it >= 0 } ?: 443
    val obgPort = obg.port.takeIf { it >= 0 } ?: 443
    // Inside the parentheses && binds tighter than ||, so only the media-host alternative needs
    // the path prefix; the catalog host accepts any path, and both need https and no user info.
    uri.scheme.equals("https", true) && uri.userInfo == null &&
            (uri.host.equals(obg.host, true) && port == obgPort ||
                    uri.host.equals(media.host, true) &&
                    port == (media.port.takeIf { it >= 0 } ?: 443) && uri.path.orEmpty().startsWith(media.path))
}.getOrDefault(false)

/**
 * Medienbaum für Android Auto: Media-IDs sind zufällige Tokens, die bei jedem Zugriff gegen
 * das aktuelle Konto sowie die gemeinsame Katalogquelle aufgelöst werden.
 */
internal class CarLibrary(
    private val source: CarCatalogSource,
    private val account: () -> CarAccount,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Fixed ids carry the obg: prefix. MAX_PAGE bounds the items in one browse page and MAX_QUEUE
    // the queue handed to the player. ROOT_COUNT matches the four children that rawChildren builds
    // for ROOT.
    companion object {
        const val ROOT = "obg:root"
        const val ALL = "obg:all"
        const val RELEASES = "obg:releases"
        const val DISCOVER = "obg:discover"
        const val FAVORITES = "obg:favorites"
        const val RECENT = "obg:recent"
        const val ALBUMS = "obg:albums"
        const val ARTISTS = "obg:artists"
        const val PLAYLISTS = "obg:playlists"
        const val MAX_SEARCH_RESULTS = 100
        const val MAX_QUEUE = 500
        const val MAX_QUERY = 200
        const val ROOT_COUNT = 4
        const val MAX_PAGE = 100

        /**
         * MAX_RECORDS caps any list taken from the source, MAX_TOKENS caps the ids minted per
         * account, and CACHE_MS is the freshness window measured on the injected clock.
         */
        private const val MAX_RECORDS = 10_000
        private const val MAX_TOKENS = 20_000
        private const val CACHE_MS = 30_000L
    }

    // Pairs a value with the clock reading at load time; the entry counts as fresh while now()
    // minus loaded stays under CACHE_MS.
    private data class Cached<T>(val value: T, val loaded: Long)
    // Identifies an artist by owner id plus trimmed, lowercased name; a blank name stands for
    // every track of that owner.
    private data class ArtistKey(val owner: String, val name: String)

    // Account that the current maps belong to; isCurrent requires a ticket to equal both this
    // snapshot and the live account.
    private var owner = account()
    private var artistCache: Cached<List<CarArtist>>? = null
    private val lock = Mutex()
    // Every node handed out, by id, so item() can answer later lookups without rebuilding the list
    // the node came from.
    private val nodes = LinkedHashMap<String, CarNode>()
    // Reverse map from a key (Collection, Range, Entry or string) to its token, so the same key
    // keeps the same id until the account is invalidated.
    private val ids = LinkedHashMap<Any, String>()
    // These token maps resolve an id back to what it names; rawChildren and selection consult
    // them, and an id they do not know means the library must be reopened.
    private val playlistIds = LinkedHashMap<String, String>()
    private val artistIds = LinkedHashMap<String, ArtistKey>()
    private var albumCache: Cached<List<AlbumCollection>>? = null
    private val albumIds = LinkedHashMap<String, String>()
    private val entries = LinkedHashMap<String, Entry>()
    private val ranges = LinkedHashMap<String, Range>()
    // Track lists per Collection, which load reuses while they are fresh; force bypasses them.
    private val collections = LinkedHashMap<Collection, Cached<List<Track>>>()
    private var playlistCache: Cached<List<PlaylistSummary>>? = null
    private var personalCache: Cached<ServerLibrary>? = null

    fun currentAccount(): CarAccount = account()
    fun isCurrent(ticket: CarAccount) = ticket == owner && ticket == account()

    // Collects the ids of browsable nodes before clearing, so the caller can tell the car to
    // reload every folder it opened. It then rebinds to the live account and drops every token and
    // cache.
    fun invalidateAccount(): Set<String> {
        val oldParents = nodes.values.filter { it.browsable }.map { it.id }.toSet()
        owner = account(); artistCache = null; artistIds.clear(); nodes.clear(); ids.clear(); playlistIds.clear(); albumIds.clear(); albumCache = null; entries.clear(); ranges.clear(); collections.clear()
        playlistCache = null; personalCache = null
        return oldParents + setOf(ROOT, DISCOVER, RELEASES, ALL, ALBUMS, ARTISTS, PLAYLISTS, FAVORITES, RECENT)
    }

    fun root() = CarNode(ROOT, "OBG STREAM", browsable = true)
    // Static nodes for the fixed ids, usable without the lock or a ticket; the labels that depend
    // on sign-in exist only in rawChildren.
    fun navigationItem(id: String): CarNode? = when (id) {
        ROOT -> root()
        DISCOVER -> CarNode(DISCOVER, "Entdecken", browsable = true)
        RELEASES -> CarNode(RELEASES, "Neuerscheinungen", browsable = true)
        ALL -> CarNode(ALL, "Alle Songs", browsable = true)
        ALBUMS -> CarNode(ALBUMS, "Alben & EPs", browsable = true)
        ARTISTS -> CarNode(ARTISTS, "Künstler", browsable = true)
        PLAYLISTS -> CarNode(PLAYLISTS, "Meine Playlists", browsable = true)
        FAVORITES -> CarNode(FAVORITES, "Meine Favoriten", browsable = true)
        RECENT -> CarNode(RECENT, "Zuletzt gehört", browsable = true)
        else -> null
    }

    // Only ROOT and DISCOVER have fixed children here; the callback serves them directly, while
    // rawChildren builds ROOT's children with labels that depend on sign-in.
    fun navigationChildren(id: String): List<CarNode>? = when (id) {
        ROOT -> listOf(DISCOVER, PLAYLISTS, FAVORITES, RECENT).map { navigationItem(it)!! }
        DISCOVER -> listOf(RELEASES, ALL, ALBUMS, ARTISTS).map { navigationItem(it)!! }
        else -> null
    }

    // Called again after every suspension point, because the account may switch while a source
    // call is being awaited.
    private fun requireCurrent(ticket: CarAccount) { if (!isCurrent(ticket)) throw CarAccountChanged() }

    suspend fun children(parent: String, page: Int, pageSize: Int, ticket: CarAccount): List<CarNode> = lock.withLock {
        requireCurrent(ticket)
        // These failures raise IllegalArgumentException, which the callback reports as a bad value
        // with this message.
        require(page >= 0 && pageSize > 0) { "Ungültige Seite." }
        require(parent.length <= 80) { "Ungültige Medien-ID." }
        val all = rawChildren(parent, ticket)
        requireCurrent(ticket)
        // A list longer than MAX_PAGE is cut to 99 items plus a "more" folder whose Range keeps
        // the origin parent. Example with 250 items: the first view shows items 0–98 and
        // Range(parent, 99). Opening that folder drops 99 items and again shows 99 plus
        // Range(parent, 198), whose folder holds the last 52 items.
        val visible = if (all.size > MAX_PAGE) {
            val current = ranges[parent]
            val origin = current?.parent ?: parent
            val offset = (current?.offset ?: 0) + MAX_PAGE
            val moreRange = Range(origin, offset - 1)
            val moreId = token(moreRange)
            ranges[moreId] = moreRange
            // The count label is all.size − 99, the number of items not shown here (151 for 250),
            // and the folder borrows the cover of the first hidden item.
            val more = CarNode(moreId, "Weitere Titel", browsable = true, artist = "${all.size - MAX_PAGE + 1} weitere Einträge", cover = all[MAX_PAGE - 1].cover)
            nodes[moreId] = more
            all.take(MAX_PAGE - 1) + more
        } else all
        // Paging runs over the visible list, with the offset computed as a Long so page × pageSize
        // cannot overflow; each page is capped at MAX_PAGE, and a page past the end is empty.
        val offset = page.toLong() * pageSize
        if (offset >= visible.size) return@withLock emptyList()
        visible.drop(offset.toInt()).take(minOf(pageSize, MAX_PAGE))
    }

    // Resolves a parent id to its full, unpaged child list; fixed ids are tested before the token
    // maps.
    private suspend fun rawChildren(parent: String, ticket: CarAccount): List<CarNode> {
        if (parent == ROOT) {
            val signedIn = !ticket.cookie.isNullOrBlank()
            return listOf(
                CarNode(DISCOVER, "Entdecken", browsable = true),
                CarNode(PLAYLISTS, if (signedIn) "Meine Playlists" else "Playlists – bitte anmelden", browsable = true),
                CarNode(FAVORITES, if (signedIn) "Meine Favoriten" else "Favoriten – bitte anmelden", browsable = true),
                CarNode(RECENT, if (signedIn) "Zuletzt gehört" else "Zuletzt gehört – bitte anmelden", browsable = true),
            )
        }
        if (parent == DISCOVER) return listOf(
            CarNode(RELEASES, "Neuerscheinungen", browsable = true),
            CarNode(ALL, "Alle Songs", browsable = true),
            CarNode(ALBUMS, "Alben & EPs", browsable = true),
            CarNode(ARTISTS, "Künstler", browsable = true),
        )
        // A "more" token re-derives its origin's current list and skips the items that earlier
        // pages showed.
        ranges[parent]?.let { return rawChildren(it.parent, ticket).drop(it.offset) }
        if (parent == ARTISTS) {
            val cached = artistCache
            // Liefert die Quelle kein Verzeichnis, bleibt ein vorhandener älterer Stand in Gebrauch.
            val directory = cached?.takeIf { now() - it.loaded < CACHE_MS } ?: run {
                val fetched = source.artists(ticket.cookie)
                requireCurrent(ticket)
                fetched?.let {
                    require(it.size <= MAX_RECORDS) { "Zu viele Künstler." }
                    Cached(it, now()).also { fresh -> artistCache = fresh }
                } ?: cached
            }
            // Locale.ROOT keeps the case-insensitive order the same on every device locale.
            if (directory != null) return directory.value.filter { validRemoteId(it.id) && it.name.isNotBlank() }.distinctBy { it.id }.sortedBy { it.name.lowercase(Locale.ROOT) }.map {
                // Directory artists use their id as the owner and a blank name, so opening one
                // loads every catalog track whose ownerId equals that id.
                val key = ArtistKey(it.id, ""); val id = token(Collection(artistKey = key)).also { artistIds[it] = key }
                CarNode(id, it.name.take(180), browsable = true, artist = "Katalog", cover = safeCover(it.image)).also { node -> nodes[id] = node }
            }
            // Ohne Verzeichnis werden Künstler aus den Titeln des Katalogs gebildet.
            return load(Collection(), ticket).also { requireCurrent(ticket) }.filter { it.artist.isNotBlank() }.groupBy { ArtistKey(it.ownerId, it.artist.trim().lowercase()) }.entries.sortedBy { it.value.first().artist.lowercase(Locale.ROOT) }.map { (key, tracks) ->
                val id = token(Collection(artistKey = key)).also { artistIds[it] = key }
                // Fallback folders are keyed by owner plus name, so equal names from different
                // owners stay separate; the subtitle counts that group's tracks, and the cover is
                // the first trusted one.
                CarNode(id, tracks.first().artist.trim().take(180), browsable = true, artist = "${tracks.size} Songs", cover = tracks.firstNotNullOfOrNull { safeCover(it.cover) }).also { node -> nodes[id] = node }
            }
        }
        if (parent == ALBUMS) {
            // On a fresh fetch the size cap is checked first, then albums are sorted newest first
            // on the first ten characters of releaseDate parsed as an ISO date. Dates that fail to
            // parse count as LocalDate.MIN and sink to the end.
            val albums = albumCache?.takeIf { now() - it.loaded < CACHE_MS }?.value ?: source.albums(ticket.cookie).let {
                requireCurrent(ticket)
                require(it.size <= MAX_RECORDS) { "Zu viele Alben." }
                Cached(it.filter { album -> validRemoteId(album.id) }.distinctBy { album -> album.id }.sortedWith { left, right ->
                    compareValues(
                        runCatching { LocalDate.parse(right.releaseDate.take(10)) }.getOrDefault(LocalDate.MIN),
                        runCatching { LocalDate.parse(left.releaseDate.take(10)) }.getOrDefault(LocalDate.MIN),
                    )
                }, now()).also { fresh -> albumCache = fresh }.value
            }
            return albums.map { album ->
                val id = token(Collection(album = album.id)).also { albumIds[it] = album.id }
                CarNode(id, album.title.take(180), browsable = true, artist = album.artist, cover = safeCover(album.cover)).also { node -> nodes[id] = node }
            }
        }
        if (parent == PLAYLISTS) {
            // Playlists need a non-blank cookie; without one, CarLoginRequired reaches the car as
            // an authentication-expired error.
            val cookie = ticket.cookie?.ifBlank { null } ?: throw CarLoginRequired()
            val playlists = playlistCache?.takeIf { now() - it.loaded < CACHE_MS }?.value ?: source.playlists(cookie).let {
                requireCurrent(ticket)
                require(it.size <= MAX_RECORDS) { "Zu viele Playlists. Bitte in der App öffnen." }
                Cached(it.filter { playlist -> validRemoteId(playlist.id) }.distinctBy { playlist -> playlist.id }, now()).also { fresh -> playlistCache = fresh }.value
            }
            return playlists.map { playlist ->
                val id = token(Collection(playlist = playlist.id))
                playlistIds[id] = playlist.id
                CarNode(id, playlist.name.take(180), browsable = true, cover = safeCover(playlist.cover)).also { nodes[id] = it }
            }
        }
        // Any other parent must be a fixed list id or a token from the maps above; a token minted
        // before invalidateAccount no longer resolves and ends in the reopen message.
        val collection = parent.takeIf { it == RELEASES }?.let { Collection(newest = true) }
            ?: parent.takeIf { it == ALL }?.let { Collection() }
            ?: artistIds[parent]?.let { Collection(artistKey = it) }
            ?: albumIds[parent]?.let { Collection(album = it) }
            ?: parent.takeIf { it == FAVORITES }?.let { Collection(personal = Personal.FAVORITES) }
            ?: parent.takeIf { it == RECENT }?.let { Collection(personal = Personal.RECENT) }
            ?: playlistIds[parent]?.let { Collection(playlist = it) }
            ?: throw IllegalArgumentException("Bibliothek bitte neu öffnen.")
        // Each track becomes an entry token tied to this collection, so selection later rebuilds
        // the queue from the same list.
        return load(collection, ticket).map { node(it, collection) }
    }

    // A page token resolves to its origin first, so browsing any page of a playlist still yields
    // that playlist's node; every other id gives null.
    fun playlistNode(id: String, ticket: CarAccount): CarNode? {
        requireCurrent(ticket)
        val current = ranges[id]?.parent ?: id
        return nodes[current]?.takeIf { it.id in playlistIds }
    }

    // Returns a node only when the first page of playlists holds exactly one entry.
    suspend fun solePlaylist(ticket: CarAccount): CarNode? = children(PLAYLISTS, 0, MAX_PAGE, ticket).singleOrNull()
        ?.let { playlistNode(it.id, ticket) }

    // Picks the save target when none was browsed: the only playlist, else the one playlist with
    // the fixed automation name, else a newly created playlist that must then appear in a fresh
    // listing. Example: three playlists with none of that name lead to creation, while two with
    // that name fail.
    suspend fun defaultSavePlaylist(ticket: CarAccount): CarNode = lock.withLock {
        requireCurrent(ticket)
        val cookie = ticket.cookie?.ifBlank { null } ?: throw CarLoginRequired()
        // Eine einzige Playlist oder eine eindeutige Auto-Playlist wird direkt genutzt; sonst wird eine angelegt.
        val playlists = source.playlists(cookie).also { requireCurrent(ticket) }
        val automation = playlists.filter { it.name == "OBG Auto-Songs" }
        require(automation.size <= 1) { "Mehrere Auto-Playlists vorhanden. Gewünschte Playlist zuerst öffnen." }
        val playlist = playlists.singleOrNull() ?: automation.singleOrNull() ?: run {
            val created = source.createAutoPlaylist(cookie).also { requireCurrent(ticket) }
            source.playlists(cookie).also { requireCurrent(ticket) }.filter { it.id == created.id }.singleOrNull()
                ?: error("Neue Playlist wurde nicht als eigene Playlist bestätigt.")
        }
        require(validRemoteId(playlist.id)) { "Ungültige Playlist-ID." }
        // The token is keyed by a "playlist:" string rather than a Collection, and it is
        // registered in playlistIds so that saveToPlaylist accepts it.
        val id = token("playlist:${playlist.id}"); playlistIds[id] = playlist.id
        CarNode(id, playlist.name.take(180), browsable = true, cover = safeCover(playlist.cover)).also { nodes[id] = it }
    }

    // Checks that the playlist is still among the account's own and that the track is in a freshly
    // forced catalog. It then adds the track and reloads the playlist, returning the playlist's
    // name only once the track is listed there.
    suspend fun saveToPlaylist(nodeId: String, trackId: String, ticket: CarAccount): String = lock.withLock {
        requireCurrent(ticket)
        val cookie = ticket.cookie?.ifBlank { null } ?: throw CarLoginRequired()
        val playlistId = playlistIds[nodeId] ?: throw IllegalArgumentException("Playlist bitte neu öffnen.")
        require(validRemoteId(trackId)) { "Kein laufender Titel verfügbar." }
        val ownPlaylists = source.playlists(cookie).also { requireCurrent(ticket) }
        val playlist = ownPlaylists.firstOrNull { it.id == playlistId } ?: throw IllegalArgumentException("Diese Playlist ist nicht mehr verfügbar.")
        val currentIds = load(Collection(), ticket, force = true).also { requireCurrent(ticket) }.map { it.id }.toSet()
        if (trackId !in currentIds) throw IllegalArgumentException("Dieser Titel ist nicht mehr verfügbar.")
        source.addToPlaylist(playlistId, trackId, cookie).also { requireCurrent(ticket) }
        // Erfolg gilt erst, wenn der Titel im neu geladenen Playlist-Bestand steht.
        source.playlist(playlistId, cookie).also { requireCurrent(ticket) }.let { updated ->
            if (updated.id != playlistId || updated.tracks.none { it.id == trackId }) error("Hinzufügen wurde noch nicht im Playlist-Bestand bestätigt. Bitte aktualisieren.")
        }
        // Drops that playlist's cached tracks and the playlist list, so the next browse fetches
        // them again.
        collections.remove(Collection(playlist = playlistId)); playlistCache = null
        playlist.name
    }

    // Counts matches against the cached catalog, capped at 100 so the count agrees with the paging
    // in search.
    suspend fun searchCount(query: String, ticket: CarAccount): Int = lock.withLock {
        requireCurrent(ticket)
        load(Collection(search = searchQuery(query)), ticket).size.coerceAtMost(MAX_SEARCH_RESULTS)
    }

    suspend fun search(query: String, page: Int, pageSize: Int, ticket: CarAccount): List<CarNode> = lock.withLock {
        requireCurrent(ticket)
        require(page >= 0 && pageSize > 0) { "Ungültige Seite." }
        val collection = Collection(search = searchQuery(query))
        val results = load(collection, ticket).take(MAX_SEARCH_RESULTS)
        // Pages over the first 100 matches; for example, page 3 with size 30 covers results 90–99,
        // and page 4 is empty.
        val offset = page.toLong() * pageSize
        if (offset >= results.size) return@withLock emptyList()
        results.subList(offset.toInt(), minOf(offset + pageSize, results.size.toLong()).toInt()).map { node(it, collection) }
    }

    suspend fun searchSelection(query: String, ticket: CarAccount): CarSelection = lock.withLock {
        requireCurrent(ticket)
        // A blank query becomes null, and Collection(search = null) equals Collection(), so the
        // whole catalog is queued from its first track, up to 500.
        val text = searchQuery(query, allowBlank = true).ifEmpty { null }
        val results = load(Collection(search = text), ticket, force = true).ifEmpty { throw IllegalArgumentException("Keine passenden Titel gefunden.") }
        CarSelection(results.take(MAX_QUEUE), 0)
    }

    // The same track listed under two collections gets two ids, because Entry includes the
    // collection.
    private fun node(track: Track, collection: Collection): CarNode {
        val entry = Entry(collection, track.id)
        val id = token(entry); entries[id] = entry
        return CarNode(id, track.title.take(180), browsable = false, artist = track.artist.take(180), cover = safeCover(track.cover)).also { nodes[id] = it }
    }

    // Fixed ids are answered statically; any other id must be a node handed out since the last
    // invalidation.
    suspend fun item(id: String, ticket: CarAccount): CarNode = lock.withLock {
        requireCurrent(ticket)
        require(id.length <= 80) { "Ungültige Medien-ID." }
        when (id) {
        ROOT -> root(); DISCOVER -> CarNode(DISCOVER, "Entdecken", browsable = true)
        RELEASES -> CarNode(RELEASES, "Neuerscheinungen", browsable = true)
        ALL -> CarNode(ALL, "Alle Songs", browsable = true)
        ALBUMS -> CarNode(ALBUMS, "Alben & EPs", browsable = true)
        ARTISTS -> CarNode(ARTISTS, "Künstler", browsable = true)
        PLAYLISTS -> CarNode(PLAYLISTS, "Meine Playlists", browsable = true)
        FAVORITES -> CarNode(FAVORITES, "Meine Favoriten", browsable = true)
        RECENT -> CarNode(RECENT, "Zuletzt gehört", browsable = true)
        else -> nodes[id] ?: throw IllegalArgumentException("Bibliothek bitte neu öffnen.")
    }
    }

    suspend fun selection(id: String, ticket: CarAccount): CarSelection = lock.withLock {
        requireCurrent(ticket)
        require(id.length <= 80) { "Ungültige Medien-ID." }
        val entry = entries[id] ?: throw IllegalArgumentException("Song bitte aus der Bibliothek auswählen.")
        // force reloads the list, so the queue matches the source as it is now rather than the
        // version that was browsed.
        val queue = load(entry.collection, ticket, force = true).also { requireCurrent(ticket) }
        val index = queue.indexOfFirst { it.id == entry.trackId }.also { require(it >= 0) { "Dieser Song ist nicht mehr in der gewählten Liste." } }
        // Playlists und Alben gehen vollständig in die Queue; alle anderen Listen als 500er-Block
        // um den gewählten Song.
        if (entry.collection.playlist != null || entry.collection.album != null) {
            return@withLock CarSelection(queue.also { require(it.size <= MAX_QUEUE) { "Playlists mit mehr als 500 Titeln bitte in der App verkleinern." } }, index)
        }
        // Other lists are cut into blocks of 500 aligned to multiples of MAX_QUEUE: index 1234
        // gives block 1000–1499 and start index 234.
        val chunk = (index / MAX_QUEUE) * MAX_QUEUE
        CarSelection(queue.drop(chunk).take(MAX_QUEUE), index - chunk)
    }

    /**
     * Resolves the home-screen widget's placeholder item (WidgetPlayback.selection): the catalog in
     * the order of the widget's list, from its chosen track. Null for any other id.
     */
    suspend fun widgetSelection(key: String, ticket: CarAccount): CarSelection? = lock.withLock {
        requireCurrent(ticket)
        // The third element of the widget selection is taken as the track id; null hands the id
        // back to the caller, which tries selection() next.
        val track = WidgetPlayback.selection(key)?.get(2) ?: return@withLock null
        val catalog = Collection().also { WidgetPlayback.recordEntry(key, it) }
        // recordEntry runs before the catalog load and recordResolved only after the track is
        // found, and the queue follows WidgetPlayback.order rather than catalog order.
        val queue = WidgetPlayback.order(catalog, load(catalog, ticket, force = true).also { requireCurrent(ticket) })
        val index = queue.indexOfFirst { it.id == track }.also { require(it >= 0) { "Dieser Song ist nicht mehr in der gewählten Liste." } }
        WidgetPlayback.recordResolved(key)
        val chunk = (index / MAX_QUEUE) * MAX_QUEUE
        CarSelection(queue.drop(chunk).take(MAX_QUEUE), index - chunk)
    }

    private enum class Personal { FAVORITES, RECENT }
    private data class Entry(val collection: Collection, val trackId: String)
    // offset is the number of items from the parent's list that earlier pages already showed.
    private data class Range(val parent: String, val offset: Int)
    // The playlist, album, artistKey, personal and newest fields each pick a branch in load,
    // search filters the catalog, and all defaults mean the full catalog. As a data class, equal
    // field values share one cache slot and one token.
    private data class Collection(val playlist: String? = null, val search: String? = null, val personal: Personal? = null, val album: String? = null, val newest: Boolean = false, val artistKey: ArtistKey? = null)

    // Search, personal, artist and newest lists are all derived from the full catalog, which is
    // loaded with the same force flag; only album, playlist and full-catalog lists come straight
    // from the source.
    private suspend fun load(collection: Collection, ticket: CarAccount, force: Boolean = false): List<Track> {
        collection.search?.let { query ->
            val catalog = load(Collection(), ticket, force)
            // Search results are not cached, and matching runs on Dispatchers.Default.
            return withContext(Dispatchers.Default) { matching(catalog, query) }.also { requireCurrent(ticket) }
        }
        /**
         * An unforced request reuses a collection cached within the last 30 seconds.
         */
        collections[collection]?.takeIf { !force && now() - it.loaded < CACHE_MS }?.let { return it.value }
        collection.personal?.let { list ->
            val cookie = ticket.cookie?.ifBlank { null } ?: throw CarLoginRequired()
            val library = personalCache?.takeIf { !force && now() - it.loaded < CACHE_MS }?.value ?: source.library(cookie).also {
                requireCurrent(ticket)
                personalCache = Cached(it, now())
            }
            requireCurrent(ticket)
            val songs = load(Collection(), ticket, force).also { requireCurrent(ticket) }
            // Favorites keep catalog order. For recent tracks, history order is restored with
            // duplicates removed, so the first history id comes first and ids missing from the
            // catalog drop out.
            val ids = if (list == Personal.FAVORITES) library.likes else library.history.toSet()
            var filtered = songs.filter { it.id in ids }
            if (list == Personal.RECENT) {
                filtered = filtered.associateBy { it.id }.let { lookup -> library.history.distinct().mapNotNull { lookup[it] } }
            }
            return filtered.also { collections[collection] = Cached(it, now()) }
        }
        // Künstlernamen werden nur zusammen mit dem Besitzer als Identität behandelt.
        collection.artistKey?.let { key ->
            val songs = load(Collection(), ticket, force).filter {
                it.ownerId == key.owner && (key.name.isBlank() || it.artist.trim().lowercase() == key.name)
            }.also { requireCurrent(ticket) }
            return songs.also { collections[collection] = Cached(it, now()) }
        }
        if (collection.newest) {
            // Sorted like the album list; sortedWith is stable, so tracks with the same date keep
            // catalog order.
            val songs = load(Collection(), ticket, force).sortedWith { left, right ->
                compareValues(
                    runCatching { LocalDate.parse(right.releaseDate.take(10)) }.getOrDefault(LocalDate.MIN),
                    runCatching { LocalDate.parse(left.releaseDate.take(10)) }.getOrDefault(LocalDate.MIN),
                )
            }
            return songs.also { collections[collection] = Cached(it, now()) }
        }
        val tracks = when {
            // Album tracks and the full catalog pass the cookie as given, while a playlist needs a
            // cookie and a reply whose id matches the request.
            collection.album != null -> source.albumTracks(collection.album, ticket.cookie)
            collection.playlist == null -> source.tracks(ticket.cookie)
            else -> source.playlist(collection.playlist, ticket.cookie?.ifBlank { null } ?: throw CarLoginRequired()).also { if (it.id != collection.playlist) throw IllegalArgumentException("Falsche Playlist-Antwort.") }.tracks
        }.also { requireCurrent(ticket) }
        /**
         * The size cap applies before filtering. Tracks with bad ids or with audio URLs that fail
         * trustedObgUri are then dropped, and for duplicate ids the first occurrence is kept.
         */
        require(tracks.size <= MAX_RECORDS) { "Zu viele Titel. Bitte in der App öffnen." }
        return tracks.filter { validRemoteId(it.id) && trustedObgUri(it.audio) }.distinctBy { it.id }
            .also { collections[collection] = Cached(it, now()) }
    }

    // Rejects input over 200 characters or with control characters, then normalizes it. The result
    // must be non-empty unless allowBlank is set, and it may hold at most 12 space-separated
    // words.
    private fun searchQuery(query: String, allowBlank: Boolean = false): String {
        require(query.length <= MAX_QUERY && query.none(Char::isISOControl)) { "Ungültige Suchanfrage." }
        val normalized = normalize(query)
        require(allowBlank || normalized.isNotEmpty()) { "Bitte einen Suchbegriff eingeben." }
        require(normalized.split(' ').size <= 12) { "Bitte einen kürzeren Suchbegriff verwenden." }
        return normalized
    }

    // NFKC folds compatibility forms such as full-width letters; lowercasing, trimming and
    // collapsing whitespace runs to one space make queries and track fields compare alike.
    private fun normalize(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase().trim().replace(Regex("\\s+"), " ")

    // Each query word must occur as a substring of the joined title, artist and genre, each cut to
    // 2,000 characters. Ranks are 0 for an exact title, 1 for an exact artist, 2 for an exact
    // genre and 3 otherwise. Example: "jazz" puts a track with genre "jazz" (rank 2) ahead of one
    // titled "jazz nights" (rank 3).
    private fun matching(tracks: List<Track>, query: String): List<Track> {
        val words = query.split(' ')
        return tracks.mapNotNull { track ->
            val title = normalize(track.title.take(2_000)); val artist = normalize(track.artist.take(2_000)); val genre = normalize(track.genre.take(2_000))
            val searchable = "$title $artist $genre"
            if (!words.all(searchable::contains)) return@mapNotNull null
            val rank = when {
                query == title -> 0; query == artist -> 1; query == genre -> 2
                else -> 3
            }
            track to rank
        }.sortedBy { it.second }.map { it.first }
    }

    // Covers that fail trustedObgUri become null, so the node carries no cover.
    private fun safeCover(url: String?): String? = url?.takeIf { trustedObgUri(it) }

    // The same key returns the same random UUID. A new key fails once 20,000 tokens exist, until
    // invalidateAccount clears the map.
    private fun token(key: Any): String = ids.getOrPut(key) {
        require(ids.size < MAX_TOKENS) { "Bibliothek bitte neu verbinden." }
        UUID.randomUUID().toString()
    }

    // Remote ids must be 1–256 characters with no control characters.
    private fun validRemoteId(id: String) = id.length in 1..256 && id.none(Char::isISOControl)

}
