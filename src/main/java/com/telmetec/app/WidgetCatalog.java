/*
 * Fetches JSON from one fixed HTTPS endpoint and turns it into flat lists of Entry rows for a
 * widget, chosen by a view name. load computes one time budget per call and passes that deadline
 * to every fetch, so connect timeouts, read timeouts and the read loop all count down against the
 * same clock. The published track list is kept in static fields for one minute and shared by the
 * discover and favorites views; favorites filters it by the ids the library call returns. Views
 * that need an account reject a null or empty cookie before any request, and a 401 or 403 reply
 * raises the same SignInRequired.
 */
package com.telmetec.app;

import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetCatalog {
    /**
     * Immutable row for the widget; kind separates song, playlist and favorites rows, and the
     * favorites row has an empty id.
     */
    static final class Entry {
        final String id, title, detail, kind;

        Entry(String id, String title, String detail, String kind) {
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.kind = kind;
        }
    }

    /**
     * Thrown both for a missing cookie and for a 401 or 403 reply, so a caller can catch one type
     * to prompt for sign-in.
     */
    static final class SignInRequired extends IOException {
        private static final long serialVersionUID = 1L;
    }

    private static final String API = AppConfig.INSTANCE.getAPI_URL() + "?action=";
    /**
     * 8 << 20 is 8,388,608 bytes, the largest body fetch will buffer.
     */
    private static final int MAX_BYTES = 8 << 20;
    /**
     * BUDGET_MS bounds a whole load call; PUBLIC_TTL_MS bounds how long the cached track map is
     * reused.
     */
    private static final long BUDGET_MS = 7800L, PUBLIC_TTL_MS = 60_000L;
    /**
     * Read and written only inside the synchronized tracks method, so the class lock guards both.
     */
    private static long tracksAt;
    private static Map<String, Entry> tracks;

    /**
     * Every request below shares this deadline, so in favorites a slow library fetch leaves less
     * time for the track fetch; an unknown view throws IOException.
     */
    static List<Entry> load(String view, String playlistId, String cookie) throws Exception {
        long deadline = SystemClock.elapsedRealtime() + BUDGET_MS;
        switch (view) {
            // Copies the cached map's values in insertion order, so callers can change the list
            // without touching the cache.
            case "discover": return new ArrayList<>(tracks(deadline).values());
            case "charts": return chart(fetch("top100", null, deadline));
            case "library": {
                JSONArray raw = fetch("playlists", requireCookie(cookie), deadline).optJSONArray("playlists");
                ArrayList<Entry> out = new ArrayList<>();
                // A fixed first row leads to the favorites view; it is added even when the server
                // returns no playlists.
                out.add(new Entry("", "Favoriten", "Gespeicherte Songs", "favorites"));
                for (int i = 0; raw != null && i < raw.length(); i++) {
                    JSONObject p = raw.optJSONObject(i);
                    if (p == null) continue;
                    // Playlists whose id fails the key pattern are dropped instead of shown.
                    String id = key(p.optString("id"));
                    if (!id.isEmpty()) out.add(new Entry(id, title(p, "name"), "Playlist", "playlist"));
                }
                return out;
            }
            case "playlist": {
                // An invalid or null id returns an empty list with no network call; a valid id is
                // still URL-encoded before it is joined to the query.
                if (key(playlistId).isEmpty()) return new ArrayList<>();
                String action = "playlist_get&id=" + Uri.encode(playlistId);
                JSONObject response = fetch(action, requireCookie(cookie), deadline);
                JSONArray raw = response.optJSONArray("tracks");
                // Accepts tracks either at the top level or nested under a playlist object;
                // unpublished tracks are kept because requirePublished is false.
                if (raw == null && response.optJSONObject("playlist") != null) {
                    raw = response.optJSONObject("playlist").optJSONArray("tracks");
                }
                return songs(raw, false);
            }
            case "favorites": {
                JSONArray raw = fetch("library", requireCookie(cookie), deadline).optJSONArray("likes");
                ArrayList<Entry> out = new ArrayList<>();
                if (raw == null || raw.length() == 0) return out;
                // The shared track list is only fetched when there is at least one like; likes
                // whose id is not in that published list are skipped, so favorites never shows
                // other tracks.
                Map<String, Entry> available = tracks(deadline);
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject like = raw.optJSONObject(i);
                    // A like may be a bare string id or an object carrying track_id or id.
                    String id = like == null ? raw.optString(i) : like.optString("track_id", like.optString("id"));
                    Entry entry = available.get(id);
                    if (entry != null) out.add(entry);
                }
                return out;
            }
            default: throw new IOException("Unknown widget view");
        }
    }

    /**
     * Synchronized so concurrent loads reuse one fetch; now is taken before the request, so the
     * minute counts from its start, and on failure the old map and timestamp stay and the
     * exception propagates.
     */
    private static synchronized Map<String, Entry> tracks(long deadline) throws Exception {
        long now = SystemClock.elapsedRealtime();
        if (tracks != null && now - tracksAt < PUBLIC_TTL_MS) return tracks;
        List<Entry> parsed = songs(fetch("tracks", null, deadline).optJSONArray("tracks"), true);
        LinkedHashMap<String, Entry> out = new LinkedHashMap<>();
        // A duplicate id replaces the earlier entry but keeps its first position.
        for (Entry entry : parsed) out.put(entry.id, entry);
        tracksAt = now;
        tracks = out;
        return out;
    }

    private static List<Entry> songs(JSONArray raw, boolean requirePublished) {
        ArrayList<Entry> out = new ArrayList<>();
        for (int i = 0; raw != null && i < raw.length(); i++) {
            JSONObject t = raw.optJSONObject(i);
            // A missing status counts as published, so only an explicit other value hides a track.
            if (t == null || requirePublished && !"published".equals(t.optString("status", "published"))) continue;
            String id = key(t.optString("track_id", t.optString("id")));
            if (!id.isEmpty()) out.add(new Entry(id, title(t, "title"), trim(t.optString("artist")), "song"));
        }
        return out;
    }

    private static List<Entry> chart(JSONObject response) {
        ArrayList<Entry> out = new ArrayList<>();
        JSONObject settings = response.optJSONObject("settings");
        // Returns an empty chart when the mode is offline or released is explicitly false; a
        // missing released counts as released.
        if ((settings != null && "offline".equals(settings.optString("top100_mode"))) || !response.optBoolean("released", true)) return out;
        JSONArray raw = response.optJSONArray("chart");
        for (int i = 0; raw != null && i < raw.length(); i++) {
            JSONObject row = raw.optJSONObject(i);
            // Rows need both a valid entry_id and a valid track_id.
            if (row == null || key(row.optString("entry_id")).isEmpty()) continue;
            String id = key(row.optString("track_id"));
            if (id.isEmpty()) continue;
            // Position falls back to current_position, then to the rank among kept rows: with two
            // rows kept, a row with no usable position becomes 3, as does one whose position is
            // zero or negative.
            int position = row.optInt("position", row.optInt("current_position", out.size() + 1));
            if (position <= 0) position = out.size() + 1;
            out.add(new Entry(id, position + ". " + title(row, "title"), trim(row.optString("artist")), "song"));
        }
        return out;
    }

    // Returns the id only if it is a safe identifier, otherwise an empty string.
    static String key(String id) {
        // Matches 1 to 96 letters, digits, underscores or hyphens; null and over-long ids both
        // yield the empty string.
        return id != null && id.matches("[a-zA-Z0-9_-]{1,96}") ? id : "";
    }

    private static String title(JSONObject object, String field) {
        // Falls back to the title field, then to empty; a blank result becomes a fixed
        // placeholder.
        String value = trim(object.optString(field, object.optString("title")));
        return value.isEmpty() ? "Ohne Titel" : value;
    }

    private static String trim(String value) {
        // Each run of CR or LF becomes one space, then the text is cut to 125 characters.
        String clean = value.trim().replaceAll("[\\r\\n]+", " ");
        return clean.substring(0, Math.min(125, clean.length()));
    }

    private static String requireCookie(String cookie) throws SignInRequired {
        if (cookie == null || cookie.isEmpty()) throw new SignInRequired();
        return cookie;
    }

    private static JSONObject fetch(String action, String cookie, long deadline) throws IOException, JSONException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(API + action).openConnection();
        // Redirects are not followed, so a 3xx reply ends in the non-200 branch.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(timeLeft(deadline));
        conn.setReadTimeout(timeLeft(deadline));
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        try {
            int code = conn.getResponseCode();
            if (code == 401 || code == 403) throw new SignInRequired();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream(8192);
                byte[] chunk = new byte[8192];
                for (int read; (read = in.read(chunk)) != -1;) {
                    // Called only for its throw, so a body still streaming past the deadline stops
                    // with a timeout.
                    timeLeft(deadline);
                    // Checked before writing, so the buffer never exceeds MAX_BYTES.
                    if (body.size() + read > MAX_BYTES) throw new IOException("Widget response too large");
                    body.write(chunk, 0, read);
                }
                JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                // A missing ok counts as success; only an explicit false is rejected.
                if (!json.optBoolean("ok", true)) throw new IOException("Widget API response rejected");
                return json;
            }
        } finally {
            // Runs on every path, including the sign-in and size exceptions.
            conn.disconnect();
        }
    }

    /**
     * Remaining budget capped at 3200 ms: 5000 ms left gives 3200, 1000 left gives 1000, and zero
     * or less throws.
     */
    private static int timeLeft(long deadline) throws IOException {
        long left = deadline - SystemClock.elapsedRealtime();
        if (left <= 0) throw new IOException("Widget request timed out");
        return (int) Math.min(3200L, left);
    }

    private WidgetCatalog() {}
}
