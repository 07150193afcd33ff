/*
 * Stand-in for the app's server, for development and tests. JDK only:
 * com.sun.net.httpserver.HttpsServer, state in memory, lost when it stops.
 *
 * Start:  bash stubs/start.sh PORT [PUBLIC_BASE_URL]   (or env STUB_BASE_URL; default https://localhost:PORT/)
 *
 * Seed accounts (password for all: geheim123):
 *   admin@example.test      admin (role "admin", account type "listener")
 *   artist1@example.test    artist "NOVA LUMEN"  (approved; album "Lichtjahre", 3 tracks)
 *   artist2@example.test    artist "KUPFERKLANG" (approved; EP "Fernweh", 3 tracks, "Kupferregen" premium-exclusive)
 *   listener@example.test   listener (playlist "Lieblingssongs", a like, follows NOVA LUMEN,
 *                           shop orders ORD-1001 = single/mp3 and ORD-1002 = album/zip)
 *   listener2@example.test  listener
 * Every account stays on plan "free"; nothing here grants premium (google_play_verify always refuses).
 * Seed ids (fixed): users 101 admin, 102 artist1, 103 artist2, 104 listener, 105 listener2; tracks 106-111
 * (106-108 NOVA LUMEN, 109-111 KUPFERKLANG, 111 premium-exclusive); albums 112, 113; playlist 114; clips 117, 118; ads 1, 2.
 *
 * URLs (BASE = public base URL, all on the same https host):
 *   BASE api/index.php?action=...                 API actions (see api())
 *   BASE api/free-policy-v447.php, api/free-playback-state.php, api/obg-premium-exclusive-info-v15.php,
 *   BASE api/obg-album-search-v1.php, obg-performance/artist-directory-v1/catalog-v21.php
 *   BASE api/upload.php, api/upload-album.php, api/release-update.php, artist-media-upload.php   (multipart)
 *   BASE api/secure-stream.php?track=ID[&playback_session=S]   track audio (WAV seeds, uploaded MP3), Range ok
 *   BASE stream/covers/ID.png  stream/albums/ID.png  stream/artists/ID-avatar.png|-banner.png
 *   BASE stream/ads/ID.wav  stream/clips/ID.mp4      other media
 *   BASE shop-v1/download.php?order=ORDER         shop download (signed-in owner only)
 *   BASE [stream/]obg-performance/android-download-vN/OBG_STREAM_ANDROID_VNNN.apk   app download (a placeholder APK)
 *   BASE clips/api.php?action=bootstrap           clips feed
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final int FAMILY_LIMIT = 3, LIVE_CHOICE_LIMIT = 3, ADS_EVERY = 3, MAX_SKIPS = 5, SPOTS_PER_BLOCK = 2;
    static final long CLAIM_STALE_MS = 120_000L, MAX_BODY = 220L * 1024 * 1024, MAX_FILE = 10L * 1024 * 1024;
    static final Set<String> POST_ACTIONS = Set.of("login", "register", "logout", "like_toggle", "stream",
            "playlist_create", "playlist_add", "playlist_delete", "follow_toggle", "playback_claim", "playback_ping",
            "playback_release", "ad_impression", "account_settings_update", "google_play_verify", "family_add",
            "family_remove", "artist_profile_save", "artist_top100_live_choices_save", "message_send",
            "community_send", "release_update");
    static final List<String> PROFILE_FIELDS = List.of("bio", "location", "website", "instagram", "tiktok", "youtube",
            "facebook", "x_url", "soundcloud", "spotify", "apple_music");

    final Store db = new Store();
    final String base;
    final boolean log = System.getenv("STUB_LOG") != null;

    StubServer(String base) {
        this.base = base;
        db.seed();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String base = args.length > 1 && !args[1].isBlank() ? args[1]
                : System.getenv().getOrDefault("STUB_BASE_URL", "https://localhost:" + port + "/");
        if (!base.endsWith("/")) base += "/";
        String keystore = args.length > 2 ? args[2] : "target/stubs/server.p12";
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        StubServer stub = new StubServer(base);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("stub server ready on https://localhost:" + port + "/");
        System.out.flush();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** A failed request: status, German message and optional extra reply fields. */
    static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> extra;

        Fail(int status, String message, Map<String, Object> extra) {
            super(message);
            this.status = status;
            this.extra = extra;
        }
    }

    static Fail fail(int status, String message) { return new Fail(status, message, Map.of()); }

    /** A binary reply (media, downloads). */
    record Blob(byte[] data, String mime, String disposition) {}

    static final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        byte[] body = new byte[0];
        Map<String, Object> json = Map.of();
        Store.Session session;
        Store.User user;
        String setCookie;

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.putIfAbsent(k, v);
            }
        }

        String q(String k) { return query.getOrDefault(k, "").trim(); }

        String header(String k) { return ex.getRequestHeaders().getFirst(k); }

        String s(String k) {
            Object v = json.get(k);
            return v == null ? "" : v instanceof String str ? str : String.valueOf(v instanceof Double d && d == Math.rint(d) ? (long) d.doubleValue() : v);
        }

        long n(String k) {
            Object v = json.get(k);
            if (v instanceof Number num) return num.longValue();
            try {
                return v == null ? 0 : Long.parseLong(String.valueOf(v).trim());
            } catch (NumberFormatException e) {
                throw fail(400, "Zahl erwartet: " + k);
            }
        }

        boolean b(String k) {
            Object v = json.get(k);
            return Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equals(v);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        int status = 200;
        try {
            if (ex.getRequestBody() != null) r.body = readBody(ex.getRequestBody());
            Object reply;
            synchronized (db) {
                authenticate(r);
                reply = route(r);
            }
            if (reply instanceof Blob blob) status = sendBlob(ex, r, blob);
            else sendJson(ex, r, 200, castMap(reply));
        } catch (Fail f) {
            status = f.status;
            Map<String, Object> body = Json.obj("ok", false, "error", f.getMessage());
            body.putAll(f.extra);
            sendJson(ex, r, f.status, body);
        } catch (Exception e) {
            status = 500;
            e.printStackTrace();
            sendJson(ex, r, 500, Json.obj("ok", false, "error", "Interner Fehler im Stand-in-Server: " + e));
        } finally {
            if (log || status >= 500) System.err.println(r.method + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        byte[] data = in.readNBytes((int) MAX_BODY + 1);
        if (data.length > MAX_BODY) throw fail(413, "Anfrage ist zu groß.");
        return data;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) { return (Map<String, Object>) o; }

    void authenticate(Req r) {
        String cookie = r.header("Cookie");
        if (cookie == null) return;
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (!p.startsWith("PHPSESSID=")) continue;
            Store.Session s = db.sessions.get(p.substring(10));
            if (s != null && db.users.containsKey(s.userId)) {
                r.session = s;
                r.user = db.users.get(s.userId);
                return;
            }
        }
    }

    void sendJson(HttpExchange ex, Req r, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (r.setCookie != null) ex.getResponseHeaders().set("Set-Cookie", r.setCookie);
        boolean head = r.method.equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends bytes with a single-range Range answer (206) when asked, as media players do. */
    int sendBlob(HttpExchange ex, Req r, Blob blob) throws IOException {
        byte[] d = blob.data();
        int from = 0, to = d.length - 1, status = 200;
        String range = r.header("Range");
        var h = ex.getResponseHeaders();
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] se = range.substring(6).split("-", -1);
            try {
                if (se[0].isEmpty()) from = Math.max(0, d.length - Integer.parseInt(se[1]));
                else {
                    from = Integer.parseInt(se[0]);
                    if (!se[1].isEmpty()) to = Math.min(to, Integer.parseInt(se[1]));
                }
            } catch (NumberFormatException e) {
                from = d.length;
            }
            if (from >= d.length || from > to) {
                h.set("Content-Range", "bytes */" + d.length);
                ex.sendResponseHeaders(416, -1);
                return 416;
            }
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
        }
        h.set("Content-Type", blob.mime());
        h.set("Accept-Ranges", "bytes");
        h.set("Cache-Control", "private, max-age=60");
        if (blob.disposition() != null) h.set("Content-Disposition", blob.disposition());
        int length = to - from + 1;
        boolean head = r.method.equals("HEAD");
        ex.sendResponseHeaders(status, head || length == 0 ? -1 : length);
        if (!head && length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(d, from, length);
        }
        return status;
    }

    Object route(Req r) {
        String p = r.path;
        if (p.matches("/(stream/)?obg-performance/android-download-v\\d+(-\\d+)*/OBG_STREAM_ANDROID_V\\d{3}\\.apk")) return apkDownload(r, p.substring(p.lastIndexOf('/') + 1));
        if (p.startsWith("/stream/")) return staticMedia(r, p.substring(8));
        if (!r.method.equals("GET") && !r.method.equals("HEAD") && !r.method.equals("POST")) throw fail(405, "Methode nicht erlaubt.");
        return switch (p) {
            case "/api/index.php", "/api/" -> api(r);
            case "/api/free-policy-v447.php" -> freePolicy(r, false);
            case "/api/free-playback-state.php" -> freePolicy(r, true);
            case "/api/obg-premium-exclusive-info-v15.php" -> premiumInfo(r);
            case "/api/obg-album-search-v1.php" -> albumSearch();
            case "/obg-performance/artist-directory-v1/catalog-v21.php" -> artistDirectory();
            case "/api/upload.php" -> uploadSingle(r);
            case "/api/upload-album.php" -> uploadAlbum(r);
            case "/api/release-update.php" -> releaseUpdateMultipart(r);
            case "/artist-media-upload.php" -> artistMedia(r);
            case "/api/secure-stream.php" -> secureStream(r);
            case "/shop-v1/download.php" -> shopDownload(r);
            case "/clips/api.php" -> clips(r);
            default -> throw fail(404, "Nicht gefunden: " + p);
        };
    }

    Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = Json.obj("ok", true);
        m.putAll(Json.obj(kv));
        return m;
    }

    Store.User need(Req r) {
        if (r.user == null) throw fail(401, "Nicht angemeldet. Bitte erneut anmelden.");
        return r.user;
    }

    Store.User needArtist(Req r) {
        Store.User u = need(r);
        if (!u.isAdmin() && !(u.isArtist() && u.artistApproved)) throw fail(403, "Nur freigegebene Artists haben Zugriff.");
        return u;
    }

    void readJson(Req r) {
        if (r.body.length == 0) return;
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return;
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw fail(400, "Ungültiger JSON-Body.");
        }
        if (!(parsed instanceof Map)) throw fail(400, "JSON-Objekt erwartet.");
        r.json = castMap(parsed);
    }

    // ------------------------------------------------------------------ JSON views and URLs

    String url(String path) { return base + path; }

    static String ext(Store.Blob b) { return Media.extension(b.mime()); }

    String coverUrl(Store.Track t) { return t.cover == null ? null : url("stream/covers/" + t.id + "." + ext(t.cover) + "?v=" + t.cover.version()); }

    String audioUrl(Store.Track t) { return url("api/secure-stream.php?track=" + t.id); }

    // "" when the artist has no such image: the app reads "" as none, but JSON null as the text "null".
    String avatarUrl(Store.User u) { return u.avatar == null ? "" : url("stream/artists/" + u.id + "-avatar." + ext(u.avatar) + "?v=" + u.avatar.version()); }

    String bannerUrl(Store.User u) { return u.banner == null ? "" : url("stream/artists/" + u.id + "-banner." + ext(u.banner) + "?v=" + u.banner.version()); }

    Map<String, Object> userJson(Store.User u) {
        return Json.obj("id", u.id, "name", u.name, "email", u.email, "role", u.role, "account_type", u.accountType,
                "plan", u.plan, "artist_approved", u.artistApproved ? 1 : 0, "artist_name", u.displayArtist(),
                "family_owner_id", u.familyOwner, "created_at", u.createdAt);
    }

    int votes(String trackId) {
        int n = 0;
        for (Set<String> s : db.likes.values()) if (s.contains(trackId)) n++;
        return n;
    }

    Map<String, Object> trackJson(Store.Track t) {
        return Json.obj("id", t.id, "title", t.title, "artist", t.artist, "genre", t.genre, "cover", coverUrl(t),
                "audio", audioUrl(t), "hi_res_mastered", t.hiRes ? 1 : 0, "stream_count", t.streams,
                "production", t.production, "label_name", t.label, "owner_id", t.ownerId, "release_date", t.releaseDate,
                "status", t.status, "album_id", t.albumId, "premium_exclusive", t.exclusive ? 1 : 0, "likes", votes(t.id));
    }

    List<Object> trackList(Collection<String> ids) {
        List<Object> out = new ArrayList<>();
        for (String id : ids) {
            Store.Track t = db.tracks.get(id);
            if (t != null && t.status.equals("published")) out.add(trackJson(t));
        }
        return out;
    }

    List<Store.Track> published() {
        List<Store.Track> list = new ArrayList<>();
        for (Store.Track t : db.tracks.values()) if (t.status.equals("published")) list.add(t);
        list.sort(Comparator.comparing((Store.Track t) -> t.releaseDate).thenComparing(t -> Long.parseLong(t.id)).reversed());
        return list;
    }

    Store.Track track(String id) {
        Store.Track t = db.tracks.get(id == null ? "" : id.trim());
        if (t == null || !t.status.equals("published")) throw fail(404, "Song nicht gefunden.");
        return t;
    }

    boolean isArtistPage(Store.User u) {
        if (u.isArtist()) return true;
        for (Store.Track t : db.tracks.values()) if (t.ownerId.equals(u.id)) return true;
        return false;
    }

    Map<String, Object> artistJson(Store.User u) {
        Map<String, Object> m = Json.obj("user_id", u.id, "artist_name", u.displayArtist(), "account_name", u.name);
        for (String f : PROFILE_FIELDS) m.put(f, u.profile.getOrDefault(f, ""));
        m.put("avatar", avatarUrl(u));
        m.put("banner", bannerUrl(u));
        m.put("verified", "1".equals(u.profile.get("verified")) ? 1 : 0);
        return m;
    }

    static String slug(String value) {
        return Normalizer.normalize(value.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("[\\u0300-\\u036f]", "").replace("&", " and ")
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    // ------------------------------------------------------------------ api/index.php

    Object api(Req r) {
        String action = r.q("action");
        if (action.isEmpty()) throw fail(400, "Aktion fehlt.");
        boolean post = POST_ACTIONS.contains(action);
        if (post != r.method.equals("POST")) throw fail(405, "Methode nicht erlaubt für " + action + ".");
        if (post) readJson(r);
        String csrf = r.header("X-OBG-CSRF");
        // Never required (the app sends it only for some actions), but a wrong token is refused.
        if (csrf != null && r.session != null && !csrf.equals(r.session.csrf)) throw fail(403, "Sitzungstoken ungültig. Bitte neu laden.");
        return switch (action) {
            case "me" -> ok("user", userJson(need(r)));
            case "login" -> login(r);
            case "register" -> register(r);
            case "logout" -> logout(r);
            case "security" -> ok("csrf", r.session == null ? csrfFail() : r.session.csrf);
            case "tracks" -> ok("tracks", trackList(published().stream().map(t -> t.id).toList()));
            case "track_resolve" -> trackResolve(r);
            case "top100" -> top100();
            case "albums" -> albums();
            case "artist" -> artistPage(r);
            case "follow_toggle" -> followToggle(r);
            case "library" -> library(r);
            case "like_toggle" -> likeToggle(r);
            case "stream" -> stream(r);
            case "playlists" -> playlists(r);
            case "playlist_get" -> playlistGet(r);
            case "playlist_create" -> playlistCreate(r);
            case "playlist_add" -> playlistAdd(r);
            case "playlist_delete" -> playlistDelete(r);
            case "playback_claim" -> playbackClaim(r);
            case "playback_ping" -> playbackPing(r);
            case "playback_release" -> playbackRelease(r);
            case "ad_next" -> adNext(r);
            case "ad_impression" -> adImpression(r);
            case "account_settings_update" -> accountSettings(r);
            case "google_play_verify" -> googlePlayVerify(r);
            case "family_members" -> familyMembers(r);
            case "family_add" -> familyAdd(r);
            case "family_remove" -> familyRemove(r);
            case "artist_profile_save" -> artistProfileSave(r);
            case "artist_top100_live_choices" -> liveChoices(r);
            case "artist_top100_live_choices_save" -> liveChoicesSave(r);
            case "admin_users" -> adminUsers(r);
            case "my_stats" -> myStats(r);
            case "release_update" -> releaseUpdate(need(r), r.s("id"), r.s("title"), r.s("artist"), r.s("genre"),
                    r.s("production"), r.s("label"), null);
            case "message_conversations" -> conversations(r);
            case "message_users" -> messageUsers(r);
            case "message_thread" -> messageThread(r);
            case "message_send" -> messageSend(r);
            case "community_messages" -> communityMessages(r);
            case "community_send" -> communitySend(r);
            default -> throw fail(404, "Unbekannte Aktion: " + action);
        };
    }

    private String csrfFail() { throw fail(401, "Nicht angemeldet. Bitte erneut anmelden."); }

    // ---- session

    void startSession(Req r, Store.User u) {
        if (r.session != null) db.sessions.remove(r.session.id);
        Store.Session s = db.newSession(u.id);
        r.session = s;
        r.user = u;
        r.setCookie = "PHPSESSID=" + s.id + "; path=/; HttpOnly; SameSite=Lax";
    }

    Object login(Req r) {
        String email = r.s("email").trim(), password = r.s("password");
        if (email.isEmpty() || password.isEmpty()) throw fail(400, "E-Mail und Passwort eingeben.");
        Store.User u = db.byEmail(email);
        if (u == null || !db.checkPassword(u, password)) throw fail(401, "E-Mail oder Passwort ist falsch.");
        startSession(r, u);
        return ok("user", userJson(u));
    }

    Object register(Req r) {
        String name = r.s("name").trim(), email = r.s("email").trim(), password = r.s("password");
        String type = r.s("account_type").isBlank() ? "listener" : r.s("account_type").trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty() || name.length() > 120) throw fail(400, "Name eingeben (höchstens 120 Zeichen).");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.length() > 190) throw fail(400, "Gültige E-Mail-Adresse eingeben.");
        if (password.length() < 8 || password.length() > 200) throw fail(400, "Das Passwort braucht mindestens 8 Zeichen.");
        if (!type.equals("listener") && !type.equals("artist")) throw fail(400, "Ungültiger Kontotyp.");
        List<String> links = new ArrayList<>();
        for (String k : List.of("spotify_artist_url", "tiktok_artist_url", "other_artist_url")) {
            String v = r.s(k).trim();
            if (v.isEmpty()) continue;
            if (!v.startsWith("https://") || v.length() > 500) throw fail(400, "Artist-Links müssen mit https:// beginnen.");
            links.add(v);
        }
        if (type.equals("artist") && (links.isEmpty() || !r.b("artist_ownership_confirmed")))
            throw fail(400, "Für Artist bitte mindestens einen öffentlichen Artist-Link angeben und die Inhaberschaft bestätigen.");
        if (db.byEmail(email) != null) throw fail(409, "Diese E-Mail-Adresse ist bereits registriert.");
        Store.User u = db.addUser(name, email, password, type);
        u.links.addAll(links);
        if (type.equals("artist")) u.artistName = name;     // artist_approved stays 0 until an admin approves
        startSession(r, u);
        return ok("user", userJson(u), "message", "Konto wurde erstellt.");
    }

    Object logout(Req r) {
        if (r.session != null) db.sessions.remove(r.session.id);
        r.setCookie = "PHPSESSID=deleted; path=/; Max-Age=0";
        return ok("message", "Abgemeldet.");
    }

    // ---- catalogue

    Object trackResolve(Req r) {
        String id = r.q("id").isEmpty() ? r.q("ref") : r.q("id");
        if (!id.isEmpty()) return ok("track", trackJson(track(id)));
        String song = r.q("slug"), artist = r.q("artist");
        if (song.isEmpty()) throw fail(400, "Song-Angabe fehlt.");
        List<Store.Track> hits = new ArrayList<>();
        for (Store.Track t : published())
            if (slug(t.title).equals(song) && (artist.isEmpty() || slug(t.artist).equals(artist))) hits.add(t);
        if (hits.isEmpty()) throw fail(404, "Song nicht gefunden.");
        if (hits.size() > 1) throw fail(409, "Der Songlink ist nicht eindeutig.");
        return ok("track", trackJson(hits.get(0)));
    }

    /** The live chart: the artists' live choices, ranked by likes, then streams. */
    List<Store.Track> chart() {
        List<Store.Track> list = new ArrayList<>();
        for (List<String> ids : db.liveChoices.values())
            for (String id : ids) {
                Store.Track t = db.tracks.get(id);
                if (t != null && t.status.equals("published")) list.add(t);
            }
        list.sort(Comparator.comparingInt((Store.Track t) -> -votes(t.id)).thenComparingInt(t -> -t.streams)
                .thenComparing(t -> t.releaseDate, Comparator.reverseOrder()).thenComparing(t -> t.id));
        List<String> order = list.stream().map(t -> t.id).toList();
        if (!order.equals(db.chartCurrent)) {
            db.chartPrevious.clear();
            for (int i = 0; i < db.chartCurrent.size(); i++) db.chartPrevious.put(db.chartCurrent.get(i), i + 1);
            db.chartCurrent = new ArrayList<>(order);
        }
        return list;
    }

    Object top100() {
        List<Object> rows = new ArrayList<>();
        int pos = 0;
        for (Store.Track t : chart()) {
            pos++;
            Integer prev = db.chartPrevious.get(t.id);
            String move = prev == null ? "new" : prev > pos ? "up" : prev < pos ? "down" : "same";
            rows.add(Json.obj("entry_id", "e" + t.id, "track_id", t.id, "position", pos, "current_position", pos,
                    "previous_position", prev, "title", t.title, "artist", t.artist, "cover", coverUrl(t), "audio", audioUrl(t),
                    "hi_res_mastered", t.hiRes ? 1 : 0, "votes", votes(t.id), "stream_count", t.streams,
                    "owner_id", t.ownerId, "movement_state", move));
        }
        return ok("released", true, "mode", "live", "settings", Json.obj("top100_mode", "live"), "chart", rows);
    }

    int chartPosition(String trackId) {
        int i = db.chartCurrent.indexOf(trackId);
        return i < 0 ? 0 : i + 1;
    }

    Object albums() {
        List<Store.Album> list = new ArrayList<>(db.albums.values());
        list.sort(Comparator.comparing((Store.Album a) -> a.releaseDate).reversed());
        List<Object> out = new ArrayList<>();
        for (Store.Album a : list) {
            int count = trackList(a.trackIds).size();
            out.add(Json.obj("id", a.id, "owner_id", a.ownerId, "title", a.title, "artist", a.artist, "release_type", a.releaseType,
                    "cover", a.cover == null ? null : url("stream/albums/" + a.id + "." + ext(a.cover) + "?v=" + a.cover.version()),
                    "release_date", a.releaseDate, "track_count", count));
        }
        return ok("albums", out);
    }

    Object albumSearch() {
        List<Object> out = new ArrayList<>();
        for (Store.Album a : db.albums.values()) {
            int n = 0;
            for (String id : a.trackIds) {
                Store.Track t = db.tracks.get(id);
                if (t == null || !t.status.equals("published")) continue;
                out.add(Json.obj("album_id", a.id, "album_title", a.title, "track_id", t.id, "track_title", t.title,
                        "track_artist", t.artist, "track_number", ++n));
            }
        }
        return ok("tracks", out);
    }

    Object artistDirectory() {
        List<Object> out = new ArrayList<>();
        for (Store.User u : db.users.values())
            if (isArtistPage(u)) out.add(Json.obj("id", u.id, "name", u.displayArtist(), "image", avatarUrl(u)));
        return ok("artists", out);
    }

    Object artistPage(Req r) {
        Store.User a = null;
        String id = r.q("id"), name = r.q("name");
        if (!id.isEmpty()) a = db.users.get(id);
        else if (!name.isEmpty()) {
            for (Store.User u : db.users.values())
                if (isArtistPage(u) && (u.displayArtist().equalsIgnoreCase(name) || slug(u.displayArtist()).equals(slug(name)))) a = u;
        } else throw fail(400, "Artist-ID oder Name fehlt.");
        if (a == null || !isArtistPage(a)) throw fail(404, "Artist nicht gefunden.");
        Set<String> fans = db.follows.getOrDefault(a.id, Set.of());
        String owner = a.id;
        List<String> own = published().stream().filter(t -> t.ownerId.equals(owner)).map(t -> t.id).toList();
        return ok("artist", artistJson(a), "followers", fans.size(),
                "following", r.user != null && fans.contains(r.user.id), "tracks", trackList(own));
    }

    Object followToggle(Req r) {
        Store.User u = need(r);
        Store.User a = db.users.get(r.s("artist_id").trim());
        if (a == null || !isArtistPage(a)) throw fail(404, "Artist nicht gefunden.");
        if (a.id.equals(u.id)) throw fail(400, "Du kannst dir nicht selbst folgen.");
        Set<String> fans = db.follows.computeIfAbsent(a.id, k -> new LinkedHashSet<>());
        boolean following = !fans.remove(u.id);
        if (following) fans.add(u.id);
        return ok("following", following, "followers", fans.size());
    }

    // ---- library and playlists

    Object library(Req r) {
        Store.User u = need(r);
        List<String> likes = new ArrayList<>(db.likes.getOrDefault(u.id, new LinkedHashSet<>()));
        java.util.Collections.reverse(likes);
        List<String> hist = db.history.getOrDefault(u.id, List.of());
        return ok("likes", likes, "history", new ArrayList<>(hist.subList(0, Math.min(50, hist.size()))));
    }

    Object likeToggle(Req r) {
        Store.User u = need(r);
        Store.Track t = track(r.s("track_id"));
        LinkedHashSet<String> set = db.likes.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
        boolean liked = !set.remove(t.id);
        if (liked) set.add(t.id);
        return ok("liked", liked, "likes", votes(t.id));
    }

    Object stream(Req r) {
        Store.User u = need(r);
        Store.Track t = track(r.s("track_id"));
        t.streams++;
        List<String> hist = db.history.computeIfAbsent(u.id, k -> new ArrayList<>());
        hist.remove(t.id);
        hist.add(0, t.id);
        if (hist.size() > 100) hist.subList(100, hist.size()).clear();
        return ok("stream_count", t.streams);
    }

    Map<String, Object> playlistJson(Store.Playlist p) {
        String cover = null;
        for (String id : p.trackIds) {
            Store.Track t = db.tracks.get(id);
            if (t != null && t.status.equals("published")) { cover = coverUrl(t); break; }
        }
        return Json.obj("id", p.id, "name", p.name, "track_count", trackList(p.trackIds).size(), "cover", cover, "owner_id", p.ownerId);
    }

    Store.Playlist ownPlaylist(Store.User u, String id) {
        Store.Playlist p = db.playlists.get(id == null ? "" : id.trim());
        if (p == null || !p.ownerId.equals(u.id)) throw fail(404, "Playlist nicht gefunden.");
        return p;
    }

    Object playlists(Req r) {
        Store.User u = need(r);
        List<Object> out = new ArrayList<>();
        for (Store.Playlist p : db.playlists.values()) if (p.ownerId.equals(u.id)) out.add(playlistJson(p));
        return ok("playlists", out);
    }

    Object playlistGet(Req r) {
        Store.Playlist p = ownPlaylist(need(r), r.q("id"));
        return ok("playlist", playlistJson(p), "tracks", trackList(p.trackIds));
    }

    Object playlistCreate(Req r) {
        Store.User u = need(r);
        String name = r.s("name").trim();
        if (name.isEmpty() || name.length() > 180) throw fail(400, "Playlist-Name eingeben (höchstens 180 Zeichen).");
        Store.Playlist p = new Store.Playlist();
        p.id = db.newId();
        p.ownerId = u.id;
        p.name = name;
        db.playlists.put(p.id, p);
        return ok("playlist", playlistJson(p));
    }

    Object playlistAdd(Req r) {
        Store.Playlist p = ownPlaylist(need(r), r.s("playlist_id"));
        Store.Track t = track(r.s("track_id"));
        boolean added = !p.trackIds.contains(t.id);
        if (added) p.trackIds.add(t.id);
        return ok("added", added, "playlist", playlistJson(p));
    }

    Object playlistDelete(Req r) {
        Store.Playlist p = ownPlaylist(need(r), r.s("playlist_id"));
        db.playlists.remove(p.id);
        return ok("deleted", p.id);
    }

    // ---- playback: one device per account

    Object playbackClaim(Req r) {
        Store.User u = need(r);
        String sid = r.s("session_id").trim();
        if (sid.isEmpty() || sid.length() > 128) throw fail(400, "Wiedergabe-Sitzung fehlt.");
        String device = r.s("device_name").trim();
        device = device.isEmpty() ? "Gerät" : device.substring(0, Math.min(120, device.length()));
        long now = System.currentTimeMillis();
        Store.Claim c = db.claims.get(u.id);
        boolean otherActive = c != null && !c.sessionId.equals(sid) && now - c.at < CLAIM_STALE_MS;
        if (otherActive && !r.b("force")) {
            String msg = "Auf diesem Abo läuft bereits eine Wiedergabe auf „" + c.deviceName + "“.";
            throw new Fail(409, msg, Json.obj("conflict", true, "message", msg,
                    "active", Json.obj("user_id", u.id, "device_name", c.deviceName)));
        }
        Store.Claim claim = new Store.Claim();
        claim.sessionId = sid;
        claim.deviceName = device;
        claim.at = now;
        db.claims.put(u.id, claim);
        return ok("taken_over", otherActive, "session_id", sid);
    }

    Object playbackPing(Req r) {
        Store.User u = need(r);
        String sid = r.s("session_id").trim();
        if (sid.isEmpty()) throw fail(400, "Wiedergabe-Sitzung fehlt.");
        Store.Claim c = db.claims.get(u.id);
        if (c != null && !c.sessionId.equals(sid))
            throw fail(409, "Wiedergabe auf einem anderen Gerät übernommen (" + c.deviceName + ").");
        if (c == null) {
            c = new Store.Claim();
            c.sessionId = sid;
            c.deviceName = "Gerät";
            db.claims.put(u.id, c);
        }
        c.at = System.currentTimeMillis();
        return ok("active", true);
    }

    Object playbackRelease(Req r) {
        Store.User u = need(r);
        Store.Claim c = db.claims.get(u.id);
        boolean released = c != null && c.sessionId.equals(r.s("session_id").trim());
        if (released) db.claims.remove(u.id);
        return ok("released", released);
    }

    // ---- free tier: counters, ads, impressions

    static boolean adFree(Store.User u) { return u.plan.equals("premium") || u.plan.equals("family"); }

    static boolean due(Store.Free f) { return f.adInProgress || f.completed >= ADS_EVERY || f.skips >= MAX_SKIPS; }

    Map<String, Object> freeView(Req r, Store.Free f, boolean allowed) {
        if (adFree(r.user)) return ok("adFree", true, "adsEnabled", false);
        return ok("adFree", false, "adsEnabled", true, "csrf", r.session.freeCsrf, "allowed", allowed, "due", due(f),
                "skipsUsed", f.skips, "completed", f.completed, "adRemaining", f.adRemaining, "adInProgress", f.adInProgress,
                "cycle", f.cycle, "adsEvery", ADS_EVERY, "maxSkips", MAX_SKIPS,
                "playback", Json.obj("track", f.track, "token", f.token, "seq", f.seq, "ended", f.ended, "played", f.played));
    }

    Object freePolicy(Req r, boolean legacy) {
        Store.User u = need(r);
        Store.Free f = db.free(u.id);
        if (r.method.equals("GET") || r.method.equals("HEAD")) return freeView(r, f, true);
        readJson(r);
        if (adFree(u)) return freeView(r, f, true);
        if (!r.session.freeCsrf.equals(r.header("X-OBG-Free-CSRF"))) throw fail(403, "Free-Sitzungstoken ungültig. Bitte neu laden.");
        String action = r.s("action");
        if (legacy != (action.equals("ad_start") || action.equals("ad_spot_complete"))) throw fail(400, "Unbekannte Aktion: " + action);
        switch (action) {
            case "start" -> {
                Store.Track t = track(r.s("track"));
                String event = r.s("eventId");
                if (!event.isEmpty() && event.equals(f.lastStartEvent)) return freeView(r, f, f.lastStartAllowed);
                boolean allowed;
                if (due(f)) allowed = false;
                else {
                    if (!f.ended && !f.token.isEmpty()) f.skips++;      // leaving a running track counts as a skip
                    allowed = !due(f);
                    if (allowed) {
                        f.track = t.id;
                        f.token = db.token(24);
                        f.seq = 0;
                        f.played = 0;
                        f.ended = false;
                    } else f.ended = true;
                }
                f.lastStartEvent = event;
                f.lastStartAllowed = allowed;
                return freeView(r, f, allowed);
            }
            case "progress", "end" -> {
                long seq = r.n("seq");
                if (f.token.isEmpty() || !f.token.equals(r.s("token")) || f.ended || seq <= f.seq) return freeView(r, f, false);
                long played = r.n("played");
                f.seq = seq;
                f.played += Math.max(0, Math.min(60_000, played));
                if (action.equals("end")) {
                    f.ended = true;
                    f.completed = Math.min(ADS_EVERY, f.completed + 1);
                }
                return freeView(r, f, true);
            }
            case "seek" -> {
                if (f.token.isEmpty() || !f.token.equals(r.s("token")) || f.ended || f.skips >= MAX_SKIPS) return freeView(r, f, false);
                f.skips++;
                return freeView(r, f, true);
            }
            case "ad_start" -> {
                if (f.adInProgress) return freeView(r, f, true);
                if (!due(f)) throw fail(409, "Keine Werbung fällig.");
                f.adInProgress = true;
                f.adRemaining = SPOTS_PER_BLOCK;
                f.spotImpressed = false;
                f.lastAdStartEvent = r.s("eventId");
                return freeView(r, f, true);
            }
            case "ad_spot_complete" -> {
                String event = r.s("eventId");
                if (!event.isEmpty() && f.completedSpots.contains(event)) return freeView(r, f, true);
                if (!f.adInProgress) throw fail(409, "Kein Werbeblock aktiv.");
                if (!f.spotImpressed) throw fail(409, "Werbespot wurde nicht abgespielt.");
                f.completedSpots.add(event);
                f.spotImpressed = false;
                if (--f.adRemaining <= 0) {
                    f.adRemaining = 0;
                    f.adInProgress = false;
                    f.completed = 0;
                    f.skips = 0;
                    f.cycle++;
                    f.ended = true;
                }
                return freeView(r, f, true);
            }
            default -> throw fail(400, "Unbekannte Aktion: " + action);
        }
    }

    Object adNext(Req r) {
        Store.User u = need(r);
        Store.Free f = db.free(u.id);
        boolean required = !adFree(u) && f.adInProgress && f.adRemaining > 0;
        List<Store.Ad> list = new ArrayList<>(db.ads.values());
        Store.Ad ad = list.get((int) ((f.cycle * SPOTS_PER_BLOCK + (SPOTS_PER_BLOCK - f.adRemaining)) % list.size()));
        return ok("required", required, "every_tracks", ADS_EVERY, "ad", Json.obj("id", ad.id, "title", ad.title,
                "media_type", "audio", "media_path", url("stream/ads/" + ad.id + ".wav")));
    }

    Object adImpression(Req r) {
        Store.User u = need(r);
        Store.Ad ad = db.ads.get((int) r.n("id"));
        if (ad == null) throw fail(404, "Werbespot nicht gefunden.");
        ad.impressions++;
        Store.Impression i = new Store.Impression();
        i.userId = u.id;
        i.adId = ad.id;
        i.at = Store.now();
        db.impressions.add(i);
        Store.Free f = db.free(u.id);
        if (f.adInProgress) f.spotImpressed = true;
        return ok("impressions", ad.impressions);
    }

    Object premiumInfo(Req r) {
        Store.User u = need(r);
        List<Object> out = new ArrayList<>();
        for (Store.Track t : published())
            if (t.exclusive) out.add(Json.obj("id", t.id, "full_access", adFree(u) || u.isAdmin() || t.ownerId.equals(u.id)));
        return ok("premium_tracks", out);
    }

    // ---- account, billing, family

    Object accountSettings(Req r) {
        Store.User u = need(r);
        if (!db.checkPassword(u, r.s("current_password"))) throw fail(403, "Das aktuelle Passwort ist falsch.");
        switch (r.s("mode")) {
            case "email" -> {
                String email = r.s("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.length() > 190) throw fail(400, "Gültige E-Mail-Adresse eingeben.");
                Store.User other = db.byEmail(email);
                if (other != null && other != u) throw fail(409, "Diese E-Mail-Adresse ist bereits vergeben.");
                u.email = email;
                return ok("message", "E-Mail-Adresse geändert.", "user", userJson(u));
            }
            case "password" -> {
                String pw = r.s("new_password");
                if (pw.length() < 8 || pw.length() > 200) throw fail(400, "Das neue Passwort braucht mindestens 8 Zeichen.");
                db.setPassword(u, pw);
                return ok("message", "Passwort geändert.");
            }
            default -> throw fail(400, "Unbekannte Änderung.");
        }
    }

    Object googlePlayVerify(Req r) {
        need(r);
        throw new Fail(402, "Google-Play-Käufe werden vom Stand-in-Server nie bestätigt.",
                Json.obj("verified", false, "product_id", r.s("product_id")));
    }

    Map<String, Object> person(Store.User u) { return Json.obj("id", u.id, "name", u.name, "email", u.email); }

    Object familyMembers(Req r) {
        Store.User u = need(r);
        Store.User owner = u.familyOwner == null ? u : db.users.getOrDefault(u.familyOwner, u);
        List<Object> members = new ArrayList<>();
        for (Store.User m : db.users.values()) if (owner.id.equals(m.familyOwner)) members.add(person(m));
        return ok("owner", person(owner), "members", members, "limit", FAMILY_LIMIT, "is_owner", owner == u);
    }

    Object familyAdd(Req r) {
        Store.User u = need(r);
        if (u.familyOwner != null) throw fail(403, "Nur der Family-Inhaber kann Mitglieder hinzufügen.");
        String email = r.s("email").trim();
        if (email.isEmpty()) throw fail(400, "Bitte E-Mail-Adresse eingeben.");
        Store.User m = db.byEmail(email);
        if (m == null) throw fail(404, "Kein Konto mit dieser E-Mail-Adresse.");
        if (m == u) throw fail(400, "Du bist bereits Inhaber dieser Family.");
        if (u.id.equals(m.familyOwner)) throw fail(409, "Dieses Konto ist bereits Mitglied.");
        if (m.familyOwner != null) throw fail(409, "Dieses Konto gehört bereits zu einer anderen Family.");
        long count = db.users.values().stream().filter(x -> u.id.equals(x.familyOwner)).count();
        if (db.users.values().stream().anyMatch(x -> m.id.equals(x.familyOwner))) throw fail(409, "Dieses Konto verwaltet selbst eine Family.");
        if (count >= FAMILY_LIMIT) throw fail(409, "Die Family ist voll (höchstens " + FAMILY_LIMIT + " Mitglieder).");
        m.familyOwner = u.id;
        return ok("member", person(m));
    }

    Object familyRemove(Req r) {
        Store.User u = need(r);
        Store.User m = db.users.get(r.s("member_user_id").trim());
        boolean ownerRemoves = m != null && u.id.equals(m.familyOwner);
        boolean leaves = m == u && u.familyOwner != null;
        if (!ownerRemoves && !leaves) throw fail(404, "Mitglied nicht gefunden.");
        m.familyOwner = null;
        return ok("removed", m.id);
    }

    // ---- artist studio

    Object artistProfileSave(Req r) {
        Store.User u = needArtist(r);
        String name = r.s("artist_name").trim();
        if (name.isEmpty() || name.length() > 120) throw fail(400, "Artist-Name eingeben (höchstens 120 Zeichen).");
        for (String f : PROFILE_FIELDS) {
            String v = r.s(f).trim();
            if (v.length() > (f.equals("bio") ? 2000 : 300)) throw fail(400, "Feld " + f + " ist zu lang.");
        }
        u.artistName = name;
        for (String f : PROFILE_FIELDS) u.profile.put(f, r.s(f).trim());
        return ok("artist", artistJson(u), "message", "Artist-Profil gespeichert.");
    }

    Object liveChoices(Req r) {
        Store.User u = needArtist(r);
        List<String> chosen = db.liveChoices.getOrDefault(u.id, List.of());
        chart();
        List<Object> out = new ArrayList<>();
        for (Store.Track t : published()) {
            if (!t.ownerId.equals(u.id)) continue;
            int pos = chartPosition(t.id);
            out.add(Json.obj("id", t.id, "title", t.title, "artist", t.artist, "cover", coverUrl(t),
                    "selected", chosen.contains(t.id), "position", pos > 0 ? pos : null));
        }
        return ok("tracks", out, "selected_count", chosen.size(), "limit", LIVE_CHOICE_LIMIT, "mode", "live");
    }

    Object liveChoicesSave(Req r) {
        Store.User u = needArtist(r);
        if (!(r.json.get("track_ids") instanceof List<?> raw)) throw fail(400, "track_ids fehlt.");
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (Object o : raw) {
            String id = o == null ? "" : String.valueOf(o instanceof Number n ? n.longValue() : o).trim();
            if (!id.isEmpty()) ids.add(id);
        }
        if (ids.size() > LIVE_CHOICE_LIMIT) throw fail(400, "Höchstens " + LIVE_CHOICE_LIMIT + " Songs für die Top-100-LIVE-Auswahl.");
        for (String id : ids) {
            Store.Track t = db.tracks.get(id);
            if (t == null || !t.status.equals("published") || !t.ownerId.equals(u.id)) throw fail(403, "Nur eigene veröffentlichte Songs sind wählbar.");
        }
        db.liveChoices.put(u.id, new ArrayList<>(ids));
        return ok("track_ids", new ArrayList<>(ids));
    }

    Object adminUsers(Req r) {
        if (!need(r).isAdmin()) throw fail(403, "Nur für Admins.");
        List<Object> out = new ArrayList<>();
        for (Store.User u : db.users.values())
            out.add(Json.obj("id", u.id, "name", u.name, "email", u.email, "role", u.role, "plan", u.plan,
                    "artist_approved", u.artistApproved ? 1 : 0, "created_at", u.createdAt));
        return ok("users", out);
    }

    Object myStats(Req r) {
        Store.User u = needArtist(r);
        Map<String, Object> per = new LinkedHashMap<>();
        int releases = 0, streams = 0;
        for (Store.Track t : db.tracks.values()) {
            if (!t.ownerId.equals(u.id)) continue;
            releases++;
            streams += t.streams;
            per.put(t.id, t.streams);
        }
        return ok("release_count", releases, "stream_count", streams, "per_track", per,
                "followers", db.follows.getOrDefault(u.id, Set.of()).size());
    }

    // ---- messages and community

    Map<String, Object> messageJson(Store.Message m) {
        return Json.obj("id", m.id, "sender_id", m.from, "recipient_id", m.to, "message", m.text, "created_at", m.createdAt, "read_at", m.readAt);
    }

    Object conversations(Req r) {
        Store.User u = need(r);
        Map<String, Store.Message> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (Store.Message m : db.messages) {
            if (!m.from.equals(u.id) && !m.to.equals(u.id)) continue;
            String partner = m.from.equals(u.id) ? m.to : m.from;
            last.remove(partner);
            last.put(partner, m);
            if (m.to.equals(u.id) && m.readAt.isEmpty()) unread.merge(partner, 1, Integer::sum);
        }
        List<Object> out = new ArrayList<>();
        List<String> partners = new ArrayList<>(last.keySet());
        java.util.Collections.reverse(partners);
        for (String id : partners) {
            Store.User p = db.users.get(id);
            if (p == null) continue;
            Store.Message m = last.get(id);
            out.add(Json.obj("id", p.id, "name", p.name, "role", p.role, "last_message", m.text,
                    "unread", unread.getOrDefault(id, 0), "created_at", m.createdAt));
        }
        return ok("conversations", out);
    }

    Object messageUsers(Req r) {
        Store.User u = need(r);
        String q = r.q("q").toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (Store.User x : db.users.values()) {
            if (x == u) continue;
            String hay = (x.name + " " + x.displayArtist() + " " + x.email).toLowerCase(Locale.ROOT);
            if (q.isEmpty() || hay.contains(q)) out.add(Json.obj("id", x.id, "name", x.name, "role", x.role));
            if (out.size() >= 25) break;
        }
        return ok("users", out);
    }

    Object messageThread(Req r) {
        Store.User u = need(r);
        Store.User p = db.users.get(r.q("user_id"));
        if (p == null) throw fail(404, "Nutzer nicht gefunden.");
        List<Object> out = new ArrayList<>();
        for (Store.Message m : db.messages) {
            boolean mine = m.from.equals(u.id) && m.to.equals(p.id), theirs = m.from.equals(p.id) && m.to.equals(u.id);
            if (!mine && !theirs) continue;
            if (theirs && m.readAt.isEmpty()) m.readAt = Store.now();
            out.add(messageJson(m));
        }
        return ok("user", Json.obj("id", p.id, "name", p.name, "role", p.role), "messages", out);
    }

    static String messageText(Req r, int max) {
        String text = r.s("message").trim();
        if (text.isEmpty()) throw fail(400, "Die Nachricht darf nicht leer sein.");
        if (text.length() > max) throw fail(400, "Die Nachricht ist zu lang (höchstens " + max + " Zeichen).");
        return text;
    }

    Object messageSend(Req r) {
        Store.User u = need(r);
        Store.User p = db.users.get(r.s("recipient_id").trim());
        if (p == null) throw fail(404, "Empfänger nicht gefunden.");
        if (p == u) throw fail(400, "Du kannst dir nicht selbst schreiben.");
        String text = messageText(r, 2000);
        Store.Message m = new Store.Message();
        m.id = db.newId();
        m.from = u.id;
        m.to = p.id;
        m.text = text;
        m.createdAt = Store.now();
        db.messages.add(m);
        return ok("message", messageJson(m));
    }

    Object communityMessages(Req r) {
        need(r);
        List<Object> out = new ArrayList<>();
        int from = Math.max(0, db.community.size() - 100);
        for (Store.Post p : db.community.subList(from, db.community.size())) {
            Store.User a = db.users.get(p.userId);
            out.add(Json.obj("id", p.id, "user_id", p.userId, "message", p.text, "created_at", p.createdAt,
                    "name", a == null ? "Nutzer" : a.name, "role", a == null ? "listener" : a.role));
        }
        return ok("messages", out);
    }

    Object communitySend(Req r) {
        Store.User u = need(r);
        String text = messageText(r, 1000);
        Store.Post p = new Store.Post();
        p.id = db.newId();
        p.userId = u.id;
        p.text = text;
        p.createdAt = Store.now();
        db.community.add(p);
        return ok("message", Json.obj("id", p.id, "user_id", u.id, "message", p.text, "created_at", p.createdAt, "name", u.name));
    }

    // ------------------------------------------------------------------ uploads (multipart)

    /** Multipart fields (text parts, repeated names kept in order) and file parts. */
    record Form(Map<String, List<String>> fields, List<Multipart.Part> files) {
        String get(String name) {
            List<String> v = fields.get(name);
            return v == null || v.isEmpty() ? "" : v.get(0).trim();
        }

        List<String> all(String name) { return fields.getOrDefault(name, List.of()); }

        Multipart.Part file(String name) {
            for (Multipart.Part p : files) if (p.name.equals(name)) return p;
            return null;
        }
    }

    Form form(Req r) {
        if (!r.method.equals("POST")) throw fail(405, "Methode nicht erlaubt.");
        String boundary = Multipart.boundary(r.header("Content-Type"));
        if (boundary == null) throw fail(400, "multipart/form-data erwartet.");
        List<Multipart.Part> parts;
        try {
            parts = Multipart.parse(r.body, boundary);
        } catch (IllegalArgumentException e) {
            throw fail(400, e.getMessage());
        }
        Map<String, List<String>> fields = new LinkedHashMap<>();
        List<Multipart.Part> files = new ArrayList<>();
        for (Multipart.Part p : parts) {
            if (p.isFile()) {
                if (p.data.length > MAX_FILE) throw fail(413, "Datei zu groß: " + p.filename + " (max. 10 MB).");
                if (p.data.length > 0) files.add(p);
            } else fields.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p.text());
        }
        return new Form(fields, files);
    }

    static Store.Blob audioBlob(Multipart.Part p) {
        String mime = p == null ? null : Media.audioType(p.data);
        if (mime == null) throw fail(400, "Nur MP3-Dateien bis 10 MB verwenden.");
        return new Store.Blob(p.data, mime, 1);
    }

    static Store.Blob coverBlob(Multipart.Part p, int version) {
        if (p == null) throw fail(400, "Cover fehlt.");
        String mime = Media.imageType(p.data);
        if (mime == null) throw fail(400, "Cover als JPG, PNG oder WebP hochladen.");
        int[] size = mime.equals("image/webp") ? null : Media.imageSize(p.data);
        if (!mime.equals("image/webp") && size == null) throw fail(400, "Cover konnte nicht gelesen werden.");
        if (size != null && (size[0] != size[1] || size[0] > 3000)) throw fail(400, "Cover muss quadratisch und höchstens 3000 × 3000 Pixel groß sein.");
        return new Store.Blob(p.data, mime, version);
    }

    static void validateRelease(Form f) {
        if (f.get("title").isEmpty() || f.get("artist").isEmpty() || f.get("genre").isEmpty() || f.get("ai_tool").isEmpty())
            throw fail(400, "Titel, Künstler, Genre und AI-Tool sind erforderlich.");
        boolean original = f.get("rights_original").equals("1"), licensed = f.get("rights_licensed").equals("1");
        if (!original && !licensed) throw fail(400, "Eigene Rechte oder Lizenz müssen bestätigt sein.");
        if (f.get("rights_samples").equals("1") && !licensed) throw fail(400, "Für Samples ist eine Lizenz erforderlich.");
        if (!f.get("ai_confirmed").equals("1") || !f.get("rights_confirmed").equals("1")) throw fail(400, "Bestätigungen fehlen.");
        if (f.get("title").length() > 180 || f.get("artist").length() > 180) throw fail(400, "Titel oder Künstler ist zu lang.");
    }

    Store.Track newTrack(Store.User u, Form f, String title, Store.Blob audio, Store.Blob cover) {
        Store.Track t = new Store.Track();
        t.id = db.newId();
        t.title = title;
        t.artist = f.get("artist");
        t.genre = f.get("genre");
        t.production = f.get("production");
        t.label = f.get("label");
        t.aiTool = f.get("ai_tool");
        t.aiUsage = f.get("ai_usage");
        t.ownerId = u.id;
        t.releaseDate = Store.today();
        t.audio = audio;
        t.cover = cover;
        db.tracks.put(t.id, t);
        return t;
    }

    Object uploadSingle(Req r) {
        Store.User u = needArtist(r);
        Form f = form(r);
        validateRelease(f);
        Store.Blob audio = audioBlob(f.file("audio"));
        Store.Blob cover = coverBlob(f.file("cover"), 1);
        Store.Track t = newTrack(u, f, f.get("title"), audio, cover);
        return ok("message", "Release „" + t.title + "“ wurde veröffentlicht.", "track", trackJson(t));
    }

    Object uploadAlbum(Req r) {
        Store.User u = needArtist(r);
        Form f = form(r);
        validateRelease(f);
        String type = f.get("release_type");
        if (!type.equals("album") && !type.equals("ep")) throw fail(400, "Ungültiger Release-Typ.");
        List<Multipart.Part> audios = f.files().stream().filter(p -> p.name.equals("tracks[]")).toList();
        if (audios.isEmpty() || audios.size() > 20) throw fail(400, "Bitte 1 bis 20 Tracks hochladen.");
        List<String> titles = f.all("track_titles[]");
        if (!titles.isEmpty() && titles.size() != audios.size()) throw fail(400, "Tracktitel und Audiodateien passen nicht zusammen.");
        Store.Blob cover = coverBlob(f.file("cover"), 1);
        List<Store.Blob> blobs = new ArrayList<>();
        for (Multipart.Part p : audios) blobs.add(audioBlob(p));
        Store.Album a = new Store.Album();
        a.id = db.newId();
        a.ownerId = u.id;
        a.title = f.get("title");
        a.artist = f.get("artist");
        a.releaseType = type;
        a.releaseDate = Store.today();
        a.cover = cover;
        List<Object> created = new ArrayList<>();
        for (int i = 0; i < audios.size(); i++) {
            String title = i < titles.size() ? titles.get(i).trim() : "";
            if (title.isEmpty()) title = audios.get(i).filename.replaceAll("\\.[^.]*$", "");
            if (title.isEmpty()) title = "Track " + (i + 1);
            Store.Track t = newTrack(u, f, title, blobs.get(i), cover);
            t.albumId = a.id;
            a.trackIds.add(t.id);
            created.add(trackJson(t));
        }
        db.albums.put(a.id, a);
        return ok("message", (type.equals("ep") ? "EP" : "Album") + " „" + a.title + "“ wurde veröffentlicht.",
                "album", Json.obj("id", a.id, "title", a.title, "track_count", a.trackIds.size()), "tracks", created);
    }

    Object releaseUpdateMultipart(Req r) {
        Store.User u = need(r);
        Form f = form(r);
        return releaseUpdate(u, f.get("id"), f.get("title"), f.get("artist"), f.get("genre"), f.get("production"),
                f.get("label"), f.file("cover"));
    }

    Object releaseUpdate(Store.User u, String id, String title, String artist, String genre, String production, String label, Multipart.Part cover) {
        Store.Track t = db.tracks.get(id.trim());
        if (t == null) throw fail(404, "Release nicht gefunden.");
        if (!t.ownerId.equals(u.id) && !u.isAdmin()) throw fail(403, "Nur eigene Releases können bearbeitet werden.");
        if (title.isBlank() || artist.isBlank() || genre.isBlank()) throw fail(400, "Titel, Künstler und Genre sind erforderlich.");
        if (cover != null) t.cover = coverBlob(cover, t.cover == null ? 1 : t.cover.version() + 1);
        t.title = title.trim();
        t.artist = artist.trim();
        t.genre = genre.trim();
        t.production = production.trim();
        t.label = label.trim();
        return ok("message", "Release aktualisiert.", "track", trackJson(t));
    }

    Object artistMedia(Req r) {
        Store.User u = needArtist(r);
        Form f = form(r);
        String type = f.get("type").isEmpty() ? f.get("kind") : f.get("type");
        boolean avatar = type.equals("avatar");
        if (!avatar && !type.equals("header") && !type.equals("banner")) throw fail(400, "Ungültiger Bildtyp (avatar oder header).");
        Multipart.Part p = null;
        for (String name : List.of("image", "file", "media", type, "avatar", "header", "banner")) if (p == null) p = f.file(name);
        if (p == null && !f.files().isEmpty()) p = f.files().get(0);
        if (p == null) throw fail(400, "Bilddatei fehlt.");
        String mime = Media.imageType(p.data);
        if (mime == null) throw fail(400, "Bild als JPG, PNG oder WebP hochladen.");
        Store.Blob old = avatar ? u.avatar : u.banner;
        Store.Blob blob = new Store.Blob(p.data, mime, old == null ? 1 : old.version() + 1);
        if (avatar) u.avatar = blob; else u.banner = blob;
        return ok("message", avatar ? "Profilbild gespeichert." : "Header gespeichert.", "type", avatar ? "avatar" : "header",
                "url", avatar ? avatarUrl(u) : bannerUrl(u));
    }

    // ------------------------------------------------------------------ media, shop, clips

    Object secureStream(Req r) {
        String id = r.q("track").isEmpty() ? r.q("id") : r.q("track");
        Store.Track t = track(id);
        String session = r.q("playback_session");
        if (r.user != null && !session.isEmpty()) {
            Store.Claim c = db.claims.get(r.user.id);
            if (c != null && !c.sessionId.equals(session)) throw fail(409, "Wiedergabe läuft auf einem anderen Gerät.");
        }
        return new Blob(t.audio.data(), t.audio.mime(), null);
    }

    Object staticMedia(Req r, String rest) {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) throw fail(405, "Methode nicht erlaubt.");
        int slash = rest.indexOf('/');
        if (slash < 0) throw fail(404, "Nicht gefunden.");
        String kind = rest.substring(0, slash), name = rest.substring(slash + 1).replaceAll("\\.[A-Za-z0-9]+$", "");
        Store.Blob b = null;
        switch (kind) {
            case "covers" -> { Store.Track t = db.tracks.get(name); b = t == null ? null : t.cover; }
            case "albums" -> { Store.Album a = db.albums.get(name); b = a == null ? null : a.cover; }
            case "artists" -> {
                Store.User u = db.users.get(name.replaceAll("-(avatar|banner)$", ""));
                b = u == null ? null : name.endsWith("-avatar") ? u.avatar : name.endsWith("-banner") ? u.banner : null;
            }
            case "ads" -> {
                Store.Ad ad = name.matches("\\d{1,6}") ? db.ads.get(Integer.parseInt(name)) : null;
                b = ad == null ? null : ad.audio;
            }
            case "clips" -> { Store.Clip c = db.clips.get(name); b = c == null ? null : c.video; }
            default -> { }
        }
        if (b == null) throw fail(404, "Datei nicht gefunden.");
        return new Blob(b.data(), b.mime(), null);
    }

    static String attachment(String name) {
        String ascii = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9 ._-]", "");
        return "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    Object shopDownload(Req r) {
        Store.User u = need(r);
        String id = r.q("order");
        if (!id.matches("[A-Za-z0-9_-]{1,120}")) throw fail(400, "Ungültige Bestellnummer.");
        Store.Order o = db.orders.get(id);
        if (o == null) throw fail(404, "Bestellung nicht gefunden.");
        if (!o.userId.equals(u.id)) throw fail(403, "Diese Bestellung gehört zu einem anderen Konto.");
        if (o.kind.equals("single")) {
            Store.Track t = db.tracks.get(o.ref);
            if (t == null) throw fail(410, "Der gekaufte Song ist nicht mehr verfügbar.");
            // Generated seed audio is WAV; the shop sells MP3, so a seed single downloads as a silent MP3.
            byte[] mp3 = t.audio.mime().equals("audio/mpeg") ? t.audio.data() : Media.silentMp3(2.5);
            return new Blob(mp3, "audio/mpeg", attachment(t.artist + " - " + t.title + ".mp3"));
        }
        Store.Album a = db.albums.get(o.ref);
        if (a == null) throw fail(410, "Das gekaufte Album ist nicht mehr verfügbar.");
        Map<String, byte[]> files = new LinkedHashMap<>();
        int n = 0;
        for (String tid : a.trackIds) {
            Store.Track t = db.tracks.get(tid);
            if (t != null) files.put(String.format("%02d - %s.%s", ++n, t.title, ext(t.audio)), t.audio.data());
        }
        if (a.cover != null) files.put("cover." + ext(a.cover), a.cover.data());
        return new Blob(Media.zip(files), "application/zip", attachment(a.artist + " - " + a.title + ".zip"));
    }

    /** The app's APK, made once: a ZIP (as an APK is) with a placeholder manifest, no real app. */
    static final byte[] APK = Media.zip(Map.of("AndroidManifest.xml", "<!-- Platzhalter des Stand-in-Servers, keine App -->\n".getBytes(StandardCharsets.UTF_8)));

    Object apkDownload(Req r, String name) {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) throw fail(405, "Methode nicht erlaubt.");
        return new Blob(APK, "application/vnd.android.package-archive", attachment(name));
    }

    Object clips(Req r) {
        if (!r.q("action").equals("bootstrap")) throw fail(400, "Unbekannte Aktion.");
        List<Object> out = new ArrayList<>();
        List<Store.Clip> list = new ArrayList<>(db.clips.values());
        java.util.Collections.reverse(list);
        for (Store.Clip c : list) {
            Store.User a = db.users.get(c.ownerId);
            Store.Track t = db.tracks.get(c.trackId);
            out.add(Json.obj("id", c.id, "video_url", url("stream/clips/" + c.id + ".mp4"), "title", c.title,
                    "artist_name", a == null ? "" : a.displayArtist(), "artist", Json.obj("id", c.ownerId, "name", a == null ? "" : a.displayArtist()),
                    "poster_url", t == null ? null : coverUrl(t), "track_id", c.trackId, "created_at", c.createdAt));
        }
        return ok("bootstrap", Json.obj("clips", out, "signed_in", r.user != null));
    }
}
