// Stand-in for the app's server, for development and tests: the in-memory state (accounts,
// sessions, catalogue, library, messages, playback, free-tier counters, shop orders) and the
// seed data the stub makes at start. Callers hold the Store's lock while they read or change it.
import java.awt.Color;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
    static final String SEED_PASSWORD = "geheim123";

    /** Bytes with their MIME type; version changes on replacement so URLs change too. */
    record Blob(byte[] data, String mime, int version) {}

    static final class User {
        String id, name, email, role, accountType, plan = "free", createdAt;
        byte[] salt, hash;
        boolean artistApproved;
        String artistName = "";
        final Map<String, String> profile = new LinkedHashMap<>();
        Blob avatar, banner;
        String familyOwner;                       // id of the family owner this user belongs to
        final List<String> links = new ArrayList<>();

        boolean isAdmin() { return "admin".equals(role); }

        boolean isArtist() { return "artist".equals(role); }

        String displayArtist() { return artistName.isBlank() ? name : artistName; }
    }

    static final class Track {
        String id, title, artist, genre, ownerId, production = "", label = "", releaseDate, status = "published";
        String aiTool = "", aiUsage = "", albumId;
        boolean hiRes, exclusive;
        int streams;
        Blob audio, cover;
    }

    static final class Album {
        String id, ownerId, title, artist, releaseType, releaseDate;
        Blob cover;
        final List<String> trackIds = new ArrayList<>();
    }

    static final class Playlist {
        String id, ownerId, name;
        final List<String> trackIds = new ArrayList<>();
    }

    static final class Message {
        String id, from, to, text, createdAt, readAt = "";
    }

    static final class Post {
        String id, userId, text, createdAt;
    }

    static final class Order {
        String id, userId, kind, ref;             // kind "single" (ref = track id) or "album" (ref = album id)
    }

    static final class Ad {
        int id;
        String title;
        Blob audio;
        int impressions;
    }

    static final class Clip {
        String id, ownerId, trackId, title, createdAt;
        Blob video;
    }

    static final class Session {
        String id, userId, csrf, freeCsrf;
    }

    static final class Claim {
        String sessionId, deviceName;
        long at;
    }

    /** The free tier's per-account counters (see api/free-policy-v447.php). */
    static final class Free {
        int skips, completed, adRemaining;
        boolean adInProgress, spotImpressed, ended = true;
        long cycle, seq, played;
        String track = "", token = "", lastStartEvent, lastAdStartEvent;
        boolean lastStartAllowed;
        final Set<String> completedSpots = new HashSet<>();
    }

    static final class Impression {
        String userId;
        int adId;
        String at;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Track> tracks = new LinkedHashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Playlist> playlists = new LinkedHashMap<>();
    final Map<String, LinkedHashSet<String>> likes = new HashMap<>();      // user -> track ids, newest last
    final Map<String, List<String>> history = new HashMap<>();             // user -> track ids, newest first
    final Map<String, Set<String>> follows = new HashMap<>();              // artist -> follower ids
    final Map<String, List<String>> liveChoices = new HashMap<>();         // artist -> chosen track ids
    final List<Message> messages = new ArrayList<>();
    final List<Post> community = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<Integer, Ad> ads = new LinkedHashMap<>();
    final List<Impression> impressions = new ArrayList<>();
    final Map<String, Clip> clips = new LinkedHashMap<>();
    final Map<String, Claim> claims = new HashMap<>();                     // user -> active device
    final Map<String, Free> free = new HashMap<>();
    final Map<String, Integer> chartPrevious = new HashMap<>();            // track -> earlier position
    List<String> chartCurrent = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;

    String newId() { return String.valueOf(++nextId); }

    String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String now() { return LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    static String today() { return LocalDate.now().toString(); }

    // ---- accounts and sessions ----

    void setPassword(User u, String password) {
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.hash = hash(password, u.salt);
    }

    boolean checkPassword(User u, String password) {
        return password != null && java.security.MessageDigest.isEqual(u.hash, hash(password, u.salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User addUser(String name, String email, String password, String role) {
        User u = new User();
        u.id = newId();
        u.name = name;
        u.email = email;
        u.role = role;
        u.accountType = role;
        u.createdAt = now();
        setPassword(u, password);
        users.put(u.id, u);
        return u;
    }

    Session newSession(String userId) {
        Session s = new Session();
        s.id = token(32);
        s.userId = userId;
        s.csrf = token(40);
        s.freeCsrf = token(40);
        sessions.put(s.id, s);
        return s;
    }

    Free free(String userId) { return free.computeIfAbsent(userId, k -> new Free()); }

    // ---- catalogue ----

    Track addTrack(User owner, String title, String genre, String date, double hz, Color color) {
        Track t = new Track();
        t.id = newId();
        t.title = title;
        t.artist = owner.displayArtist();
        t.genre = genre;
        t.ownerId = owner.id;
        t.releaseDate = date;
        t.production = owner.displayArtist() + " Studio";
        t.label = "Stand-in Records";
        t.aiTool = "Eigenproduktion";
        t.audio = new Blob(Media.wav(hz, 2.5), "audio/wav", 1);
        t.cover = new Blob(Media.png(color, 256), "image/png", 1);
        tracks.put(t.id, t);
        return t;
    }

    Album addAlbum(User owner, String title, String type, List<Track> members) {
        Album a = new Album();
        a.id = newId();
        a.ownerId = owner.id;
        a.title = title;
        a.artist = owner.displayArtist();
        a.releaseType = type;
        a.releaseDate = members.get(0).releaseDate;
        a.cover = members.get(0).cover;
        for (Track t : members) {
            a.trackIds.add(t.id);
            t.albumId = a.id;
        }
        albums.put(a.id, a);
        return a;
    }

    /** Seed data. Accounts (password for all: geheim123) are listed at the top of StubServer.java. */
    void seed() {
        User admin = addUser("Ada Admin", "admin@example.test", SEED_PASSWORD, "admin");
        User a1 = addUser("Nora Nachtigall", "artist1@example.test", SEED_PASSWORD, "artist");
        User a2 = addUser("Kai Kupfer", "artist2@example.test", SEED_PASSWORD, "artist");
        User listener = addUser("Lena Lauscher", "listener@example.test", SEED_PASSWORD, "listener");
        User listener2 = addUser("Tom Taktvoll", "listener2@example.test", SEED_PASSWORD, "listener");
        admin.artistApproved = true;
        admin.accountType = "listener";     // the admin role on a listener account
        for (User a : List.of(a1, a2)) {
            a.artistApproved = true;
            a.links.add("https://open.example/artist/" + a.id);
        }
        a1.artistName = "NOVA LUMEN";
        a1.profile.put("bio", "Synthpop aus dem Norden.");
        a1.profile.put("location", "Hamburg");
        a1.profile.put("verified", "1");
        a1.avatar = new Blob(Media.png(new Color(0xE9, 0x4F, 0x64), 128), "image/png", 1);
        a1.banner = new Blob(Media.png(new Color(0x2D, 0x31, 0x42), 256), "image/png", 1);
        a2.artistName = "KUPFERKLANG";
        a2.profile.put("bio", "Ambient und Downtempo.");
        a2.profile.put("location", "Leipzig");
        a2.avatar = new Blob(Media.png(new Color(0xC8, 0x7F, 0x3A), 128), "image/png", 1);

        Track t1 = addTrack(a1, "Neonlicht", "Synthpop", "2024-03-01", 440.0, new Color(0xE9, 0x4F, 0x64));
        Track t2 = addTrack(a1, "Morgenrot", "Synthpop", "2024-03-01", 493.88, new Color(0xF2, 0x9E, 0x4C));
        Track t3 = addTrack(a1, "Stille Wellen", "Ambient", "2024-03-01", 523.25, new Color(0x3C, 0x91, 0xE6));
        Track t4 = addTrack(a2, "Eisenherz", "Downtempo", "2024-05-10", 329.63, new Color(0x6C, 0x75, 0x7D));
        Track t5 = addTrack(a2, "Nachtfahrt", "Ambient", "2024-06-21", 392.0, new Color(0x1B, 0x26, 0x3B));
        Track t6 = addTrack(a2, "Kupferregen", "Ambient", "2024-06-21", 587.33, new Color(0xC8, 0x7F, 0x3A));
        t3.hiRes = true;
        t6.exclusive = true;                  // premium exclusive: free accounts get the 30 s preview
        t1.streams = 42; t2.streams = 17; t3.streams = 8; t4.streams = 23; t5.streams = 5; t6.streams = 11;
        Album album = addAlbum(a1, "Lichtjahre", "album", List.of(t1, t2, t3));
        addAlbum(a2, "Fernweh", "ep", List.of(t5, t6));

        Playlist p = new Playlist();
        p.id = newId();
        p.ownerId = listener.id;
        p.name = "Lieblingssongs";
        p.trackIds.addAll(List.of(t1.id, t4.id));
        playlists.put(p.id, p);
        likes.computeIfAbsent(listener.id, k -> new LinkedHashSet<>()).add(t1.id);
        history.computeIfAbsent(listener.id, k -> new ArrayList<>()).addAll(List.of(t4.id, t1.id));
        follows.computeIfAbsent(a1.id, k -> new LinkedHashSet<>()).add(listener.id);
        liveChoices.put(a1.id, new ArrayList<>(List.of(t1.id, t2.id)));
        liveChoices.put(a2.id, new ArrayList<>(List.of(t4.id)));

        Message m = new Message();
        m.id = newId();
        m.from = a1.id;
        m.to = listener.id;
        m.text = "Danke fürs Zuhören!";
        m.createdAt = now();
        messages.add(m);
        Post post = new Post();
        post.id = newId();
        post.userId = a2.id;
        post.text = "Neue EP „Fernweh“ ist da.";
        post.createdAt = now();
        community.add(post);

        addOrder("ORD-1001", listener, "single", t1.id);
        addOrder("ORD-1002", listener, "album", album.id);

        int[] tones = {660, 880};
        String[] titles = {"Stand-in-Spot: Konzertkalender", "Stand-in-Spot: Hörbuch-Tipp"};
        for (int i = 0; i < 2; i++) {
            Ad ad = new Ad();
            ad.id = i + 1;
            ad.title = titles[i];
            ad.audio = new Blob(Media.wav(tones[i], 2.0), "audio/wav", 1);
            ads.put(ad.id, ad);
        }
        addClip(a1, t1, "Neonlicht – Studio-Clip", 440.0);
        addClip(a2, t5, "Nachtfahrt – Live-Clip", 392.0);
    }

    private void addOrder(String id, User user, String kind, String ref) {
        Order o = new Order();
        o.id = id;
        o.userId = user.id;
        o.kind = kind;
        o.ref = ref;
        orders.put(id, o);
    }

    private void addClip(User owner, Track track, String title, double hz) {
        Clip c = new Clip();
        c.id = newId();
        c.ownerId = owner.id;
        c.trackId = track.id;
        c.title = title;
        c.createdAt = now();
        c.video = new Blob(Media.mp4(hz, 2.0), "video/mp4", 1);
        clips.put(c.id, c);
    }
}
