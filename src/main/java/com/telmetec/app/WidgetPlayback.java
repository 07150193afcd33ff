/*
 * Drives playback from the home-screen widget through a media3 MediaController bound to the app's
 * playback service, and mirrors the player's state back onto the widget. start records a Request
 * in selected, then connects or reuses the controller, and playSelection sends one placeholder
 * item keyed by the request. The public lookup and record methods match on that key until the
 * track resolves and startResolvedSelection begins playback. Player events then funnel into
 * publish, which pushes title, cover, buttons, status and meter to PlaybackWidget. All shared
 * static state is changed on the main looper, and release resets it.
 */
package com.telmetec.app;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

final class WidgetPlayback {
    /**
     * Main-looper handler; every scheduled runnable and controller callback in this class is
     * posted here so the static fields change on one thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single background thread for cover downloads, so at most one fetch runs at a time.
     */
    private static final Executor ART = Executors.newSingleThreadExecutor();
    static Context app;
    static MediaController controller;
    static ListenableFuture<MediaController> connection;
    /**
     * True while the widget drives the controller; most entry points return early when it is
     * false.
     */
    static boolean owns;
    /**
     * Volatile because the public lookup methods read it without going through MAIN.
     */
    static volatile Request selected;
    /**
     * Cached meter preference; start re-reads it only when no request is pending.
     */
    private static boolean meter = true;
    private static volatile boolean sampling;
    /**
     * Identifies the cover held in artwork: "bytes:" plus the media id for embedded data, the URI
     * string for remote covers, and empty for none.
     */
    static String artKey = "";
    static Bitmap artwork;
    /**
     * Kept as a single instance so removeCallbacks before each post leaves at most one publish
     * queued.
     */
    static final Runnable PUBLISH = new Runnable() { @Override public void run() { publish(); } };
    /**
     * Polls the status once a second while playback is wanted; while a request has not started
     * yet, it retries publish every 250 ms instead.
     */
    private static final Runnable STATUS = new Runnable() { @Override public void run() {
        if (!owns || controller == null) return;
        if (!controller.isConnected()) { release(); PlaybackWidget.updateStatus(app, "Wiedergabe getrennt"); return; }
        if (selected != null && !selected.started) { publish(); if (selected != null && !selected.started) MAIN.postDelayed(this, 250); return; }
        updateStatus();
        if (controller.getPlayWhenReady() && controller.getPlaybackState() != Player.STATE_ENDED) MAIN.postDelayed(this, 1000);
    }};
    /**
     * Pushes an audio-tap reading to the widget every 260 ms until updateMeter clears sampling.
     */
    private static final Runnable METER = new Runnable() { @Override public void run() {
        if (!sampling) return;
        PlaybackWidget.applyNativeSpectrum(app, WidgetAudioTap.read());
        MAIN.postDelayed(this, 260);
    }};
    private WidgetPlayback() {}
    static boolean ownsPlayer() { return owns; }
    static boolean samplesNativeAudio() { return sampling; }
    /**
     * One widget-initiated playback. key is the unique media id of the placeholder item, and
     * expires lies 22 s ahead, the same span as the watchdog in start.
     */
    static final class Request {
        final String key = "obg:widget:" + UUID.randomUUID();
        final long expires = SystemClock.elapsedRealtime() + 22_000L;
        final String mode;
        final String playlist;
        final String track;
        final List<String> order;
        /**
         * Written through recordResolved and recordEntry, hence volatile; sent and started change
         * only on the main thread.
         */
        volatile boolean resolved;
        volatile Object entry;
        boolean sent;
        boolean started;
        Request(String mode, String playlist, String track, List<WidgetCatalog.Entry> entries) {
            this.mode = mode;
            this.playlist = playlist;
            this.track = track;
            order = new ArrayList<>();
            for (WidgetCatalog.Entry entry : entries) order.add(entry.id);
        }
    }

    /**
     * Returns mode, playlist and track only for the current, unexpired request; an older key, or
     * any lookup more than 22 s after creation, yields null.
     */
    public static String[] selection(String mediaId) {
        Request pending = selected;
        if (pending == null || !pending.key.equals(mediaId) || SystemClock.elapsedRealtime() > pending.expires) return null;
        return new String[]{pending.mode, pending.playlist, pending.track};
    }

    public static void recordResolved(String mediaId) {
        Request pending = selected;
        if (pending != null && pending.key.equals(mediaId)) pending.resolved = true;
    }

    public static void recordEntry(String mediaId, Object entry) {
        Request pending = selected;
        if (pending != null && pending.key.equals(mediaId)) pending.entry = entry;
    }

    /**
     * Reorders fresh into the widget's catalog order when catalog is the same object recorded by
     * recordEntry. Ids missing from fresh are skipped and tracks absent from the order are
     * dropped, so order [b,a] with fresh [a,b,c] gives [b,a]. Duplicate ids in fresh keep the last
     * one.
     */
    public static List<Track> order(Object catalog, List<Track> fresh) {
        Request pending = selected;
        if (pending == null || pending.entry != catalog || pending.order.isEmpty()) return fresh;
        Map<String, Track> byId = new HashMap<>();
        for (Track track : fresh) byId.put(track.getId(), track);
        List<Track> ordered = new ArrayList<>();
        for (String id : pending.order) {
            Track match = byId.get(id);
            if (match != null) ordered.add(match);
        }
        return ordered;
    }

    /**
     * A live controller plays at once. If no connection is open, one is built; if a connection is
     * still pending, only selected is replaced, and the connect callback plays whatever is
     * selected then.
     */
    static void start(Context context, String mode, String playlist, String track, List<WidgetCatalog.Entry> entries) {
        if (WidgetCatalog.key(track).isEmpty()) return;
        app = context.getApplicationContext();
        if (selected == null) meter = meterEnabled(app);
        Request request = new Request(mode, playlist, track, entries);
        selected = request;
        if (controller != null && controller.isConnected()) playSelection(request);
        else if (connection == null) {
            try {
                SessionToken token = new SessionToken(app, new ComponentName(app, "com.telmetec.app.PlaybackService"));
                connection = new MediaController.Builder(app, token).buildAsync();
                ListenableFuture<MediaController> current = connection;
                current.addListener(new Runnable() { @Override public void run() {
                    // A later release or reconnect replaces connection, so callbacks from an older
                    // future do nothing.
                    if (connection != current) return;
                    try {
                        controller = current.get();
                        controller.addListener(new PlayerBindingListener(controller));
                        // Plays the latest selection rather than request, because further taps may
                        // have replaced it while the controller was connecting.
                        playSelection(selected);
                    } catch (Exception ignored) { release(); notifyUser("Wiedergabe gerade nicht verfügbar."); }
                }}, new Executor() { @Override public void execute(Runnable command) { MAIN.post(command); } });
            } catch (RuntimeException ignored) { release(); notifyUser("Wiedergabe gerade nicht verfügbar."); }
        }
        // Watchdog: if this request is still selected and not started after 22 s, playback is torn
        // down and the user is told.
        MAIN.postDelayed(new Runnable() { @Override public void run() {
            if (selected == request && !request.started) { release(); PlaybackWidget.updateStatus(app, "Start fehlgeschlagen"); notifyUser("Titel konnte nicht gestartet werden. Bitte Anmeldung und Verbindung prüfen."); }
        }}, 22_000L);
    }

    /**
     * The sent flag makes a second call for the same request do nothing. The placeholder item
     * carries only request.key, which the lookup methods match, and STATUS is restarted to wait
     * for resolution.
     */
    static void playSelection(Request request) {
        if (request == null || request.sent) return;
        try {
            request.sent = true;
            owns = true;
            updateMeter(false);
            artwork = null;
            artKey = "";
            WidgetAudioTap.resetReading();
            PlaybackWidget.updatePlayer(app, "Wird geladen …", "", null, false, false, false);
            PlaybackWidget.updateStatus(app, "Wiedergabeliste lädt …");
            controller.setMediaItem(new MediaItem.Builder().setMediaId(request.key).build());
            MAIN.removeCallbacks(STATUS);
            MAIN.post(STATUS);
        } catch (RuntimeException ignored) {
            release(); PlaybackWidget.updateStatus(app, "Start fehlgeschlagen"); notifyUser("Titel konnte nicht gestartet werden.");
        }
    }

    /**
     * Returns false and blocks publishing until the request is resolved and the current item's
     * media id equals the requested track. It then marks the request started and prepares or plays
     * at most once.
     */
    private static boolean startResolvedSelection(MediaItem current) {
        Request pending = selected;
        // Nothing pending or already started: publishing may go on.
        if (pending == null || pending.started) return true;
        if (!pending.resolved || current == null || !pending.track.equals(current.mediaId)) return false;
        pending.started = true;
        if (controller.getPlaybackState() == Player.STATE_IDLE) controller.prepare();
        if (!controller.getPlayWhenReady()) controller.play();
        return true;
    }

    static boolean meterEnabled(Context context) { return context.getSharedPreferences("widget_playback", Context.MODE_PRIVATE).getBoolean("meter", true); }
    /**
     * Flips the stored value rather than the cached field, then samples only if the widget owns a
     * controller that is actually playing.
     */
    static void toggleMeter(Context context) {
        meter = !meterEnabled(context);
        context.getSharedPreferences("widget_playback", Context.MODE_PRIVATE).edit().putBoolean("meter", meter).apply();
        updateMeter(meter && owns && controller != null && controller.isPlaying());
        PlaybackWidget.refreshMeterSetting(context);
    }

    /**
     * Unknown actions fall through without effect.
     */
    static void command(String action) {
        if (!owns || controller == null || !controller.isConnected()) return;
        switch (action) {
            case "toggle":
            // On ENDED, toggle restarts: it moves to the next item if one exists, otherwise back
            // to the first item, and then plays.
            if (controller.getPlaybackState() == Player.STATE_ENDED) {
                if (controller.hasNextMediaItem()) controller.seekToNextMediaItem(); else controller.seekToDefaultPosition(0);
                controller.play();
            } else if (controller.getPlayWhenReady()) controller.pause();
            else {
                if (controller.getPlaybackState() == Player.STATE_IDLE) controller.prepare();
                controller.play();
            } break;
            case "track-previous": if (controller.hasPreviousMediaItem()) controller.seekToPreviousMediaItem(); break;
            case "track-next": if (controller.hasNextMediaItem()) controller.seekToNextMediaItem(); break;
        }
    }

    /**
     * Posted through PUBLISH for every player event and run by STATUS while a request waits to
     * start.
     */
    static void publish() {
        if (!owns || controller == null || !controller.isConnected()) return;
        MediaItem current = controller.getCurrentMediaItem();
        if (!startResolvedSelection(current)) return;
        if (current == null) { updateMeter(false); return; }
        MediaMetadata metadata = controller.getMediaMetadata();
        String title = metadata.title == null ? "OBG STREAM" : metadata.title.toString();
        String artist = metadata.artist == null ? "" : metadata.artist.toString();
        if (controller.isPlayingAd()) { title = "Werbung"; artist = "OBG STREAM"; }
        boolean canPrevious = !controller.isPlayingAd() && controller.hasPreviousMediaItem();
        boolean canNext = !controller.isPlayingAd() && controller.hasNextMediaItem();
        // Embedded artwork of up to 1,000,000 bytes is decoded once per media id; larger or absent
        // data falls back to the artwork URI.
        if (metadata.artworkData != null && metadata.artworkData.length <= 1_000_000) {
            String key = "bytes:" + current.mediaId;
            if (!key.equals(artKey)) { artKey = key; artwork = decodeImage(metadata.artworkData); }
        } else loadCover(metadata.artworkUri);
        // Counts intent to play, so buffering still shows as playing; the meter uses isPlaying
        // instead.
        boolean playing = controller.getPlayWhenReady() && controller.getPlaybackState() != Player.STATE_ENDED;
        PlaybackWidget.updatePlayer(app, title, artist, artwork, playing, canPrevious, canNext);
        updateStatus();
        updateMeter(meter && controller.isPlaying());
        MAIN.removeCallbacks(STATUS);
        if (playing) MAIN.postDelayed(STATUS, 1000L);
    }

    private static void loadCover(Uri uri) {
        // A null URI maps to the empty key, so when no cover is held it returns without change.
        final String key = uri == null ? "" : uri.toString();
        if (key.equals(artKey)) return;
        artKey = key; artwork = null;
        // Covers are only fetched over HTTPS from the stream host.
        if (uri == null || !"https".equals(uri.getScheme()) || !Uri.parse(AppConfig.INSTANCE.getMEDIA_URL()).getHost().equals(uri.getHost())) return;
        ART.execute(new Runnable() { @Override public void run() {
            final Bitmap image = fetchCover(key);
            // The download result is dropped if ownership ended or another cover replaced artKey
            // in the meantime.
            MAIN.post(new Runnable() { @Override public void run() { if (owns && key.equals(artKey)) { artwork = image; publish(); } } });
        }});
    }

    /**
     * Redirects are refused, each timeout is 2.5 s, and any non-200 status, body over 1,000,000
     * bytes or exception gives null. A non-HTTPS URL fails the cast and also returns null.
     */
    static Bitmap fetchCover(String url) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2_500); connection.setReadTimeout(2_500);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > 1_000_000) return null;
                    output.write(buffer, 0, count);
                }
                return decodeImage(output.toByteArray());
            }
        } catch (Exception ignored) { return null; }
        finally { if (connection != null) connection.disconnect(); }
    }

    private static Bitmap decodeImage(byte[] bytes) {
        // First decodes only the bounds. Unreadable data leaves the size below 1, and sides over
        // 12,000 px are rejected.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int size = Math.max(bounds.outWidth, bounds.outHeight);
        if (size < 1 || size > 12_000) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Power-of-two downsampling toward about 160 px: a 1600 px side gives 1600/160 = 10,
        // highestOneBit 8, decoded at 200 px; anything under 320 px decodes at full size.
        options.inSampleSize = Math.max(1, Integer.highestOneBit(size / 160));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Precedence: player error, then suppression, then ended, then buffering, then paused; while
     * playing normally the status text is empty and only position and duration are shown.
     */
    private static void updateStatus() {
        PlaybackException error = controller.getPlayerError();
        String status;
        if (error != null) status = errorStatus(error);
        else if (controller.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) status = "Wiedergabe unterbrochen";
        else if (controller.getPlaybackState() == Player.STATE_ENDED) status = controller.hasNextMediaItem() ? (controller.getPlayWhenReady() ? "Nächster Titel lädt …" : "Titel beendet") : "Ende der Liste";
        else if (controller.getPlaybackState() == Player.STATE_BUFFERING) status = "Audio lädt …";
        else if (!controller.getPlayWhenReady()) status = "Pausiert";
        else status = "";
        PlaybackWidget.updateStatus(app, WidgetStatus.describe(status, controller.getCurrentPosition(), controller.getDuration()));
    }

    /**
     * Classifies by substrings of the error message; a null message always gives the generic retry
     * text.
     */
    static String errorStatus(PlaybackException error) {
        String message = error.getMessage();
        if (message != null && message.contains("Premium")) return message.contains("angehört") ? "Vorschau beendet · Premium" : "Premium erforderlich";
        if (message != null && (message.contains("Sitzung") || message.contains("anderen Gerät"))) return "Andere Wiedergabesitzung aktiv";
        return "Audiofehler · erneut versuchen";
    }

    /**
     * Acts only on a change, so repeated calls neither double-post METER nor clear the spectrum
     * again.
     */
    static void updateMeter(boolean enabled) {
        if (enabled == sampling) return;
        sampling = enabled;
        MAIN.removeCallbacks(METER);
        if (enabled) MAIN.post(METER);
        else if (app != null) PlaybackWidget.applyNativeSpectrum(app, null);
    }

    public static void yieldToWeb() {
        // Gives up the controller only if it still holds items.
        if (owns && controller != null && controller.getMediaItemCount() > 0) release();
    }

    static void release() {
        // Callbacks and sampling stop first so no queued runnable acts on a controller that is
        // being cleared.
        MAIN.removeCallbacks(PUBLISH); MAIN.removeCallbacks(STATUS); updateMeter(false);
        owns = false; selected = null; controller = null; artKey = ""; artwork = null;
        // The future is released even if it has not completed, and connection is cleared so the
        // next start builds a new one.
        if (connection != null) MediaController.releaseFuture(connection); connection = null;
        if (app != null) PlaybackWidget.clearPlayer(app);
    }
    static void notifyUser(String message) {
        // A null or empty message falls back to the generic unavailable text.
        if (app != null) Toast.makeText(app, message == null || message.isEmpty() ? "Wiedergabe gerade nicht verfügbar." : message, Toast.LENGTH_SHORT).show();
    }
}
