/*
 * Keeps a small list browser per widget on top of the player panel. Tap intents built by command
 * come into receive, which changes the State stored in STATES under the widget id and asks
 * PlaybackWidget.refreshOne to redraw. bind then paints either the player panel (no State) or the
 * list panel from that State. load puts a placeholder State in place at once, fetches entries on
 * the NETWORK pool while goAsync holds the broadcast open, and publishes on MAIN only if that same
 * State object is still current. Lists from signed-in modes remember a SHA-256 fingerprint of the
 * cookie, and receive, play, load and bind all drop the State when the current cookie no longer
 * matches it.
 */
package com.telmetec.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Inline browser anchored to one widget. */
final class WidgetLists {
    private static final String API = AppConfig.INSTANCE.getAPI_URL();
    private static final String ACTION = "com.telmetec.app.action.WIDGET_LIST";
    /**
     * Rows per page. The row loop in bind and the paging math in receive both use it, so bind
     * looks up row views numbered 0 to PAGE_LENGTH - 1.
     */
    private static final int PAGE_LENGTH = 3;
    /**
     * At most three list fetches run at once; their results are applied only from MAIN.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(3);
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A missing entry means the widget shows its player panel, and a present entry means it shows
     * the list panel. The map is read and written from receive, bind, remove and the MAIN callback
     * in load.
     */
    static final Map<Integer, State> STATES = new HashMap<>();

    /**
     * account is null for discover and charts and holds a cookie fingerprint otherwise. offset is
     * the index of the first visible entry and always stays a multiple of PAGE_LENGTH, because it
     * starts at 0 and only moves by PAGE_LENGTH within a clamped range.
     */
    static final class State {
        String mode;
        String playlist;
        String title;
        String message;
        byte[] account;
        List<WidgetCatalog.Entry> entries = new ArrayList<>();
        int offset;

        private State() {}
    }

    /**
     * Returns false only when the action is not ACTION, which leaves the broadcast for the caller.
     * Every list intent is consumed, even one that is ignored because its widget id is no longer
     * registered or it has no command.
     */
    static boolean receive(PlaybackWidget widget, Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return false;
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null || !exists(manager, context, widgetId)) return true;
        String command = intent.getStringExtra("command");
        if (command == null) return true;
        // This is null while the player panel is shown, so each case that needs it checks first.
        State state = STATES.get(widgetId);

        switch (command) {
            case "discover":
                load(widget, context, widgetId, command, "", "Entdecken");
                break;
            case "library":
                load(widget, context, widgetId, command, "", "Bibliothek");
                break;
            case "charts":
                load(widget, context, widgetId, command, "", "Charts");
                break;
            case "row":
                int index = intent.getIntExtra("index", -1);
                if (state == null || index < 0 || index >= state.entries.size()) break;
                // The entries belong to the account they were loaded under. When the cookie has
                // changed, the list is dropped and the widget redraws as the player instead of
                // acting on a stale row.
                if (state.account != null && !Arrays.equals(fingerprint(cookie()), state.account)) {
                    STATES.remove(widgetId);
                    PlaybackWidget.refreshOne(context, widgetId);
                    break;
                }
                WidgetCatalog.Entry entry = state.entries.get(index);
                // Playlist and favorites rows drill down and pass entry.id as the playlist; song
                // rows start playback at that index. Rows of any other kind do nothing.
                if ("playlist".equals(entry.kind) || "favorites".equals(entry.kind)) {
                    load(widget, context, widgetId, entry.kind, entry.id, entry.title);
                } else if ("song".equals(entry.kind)) {
                    play(context, widgetId, state, index);
                }
                break;
            case "play-list":
                // Library entries are playlists, not tracks, so play-list is ignored there. This
                // matches bind, which hides the play button in library mode.
                if (state == null || state.entries.isEmpty() || "library".equals(state.mode)) break;
                play(context, widgetId, state, 0);
                break;
            case "previous":
            case "next":
                if (state == null) break;
                // maximum is the start of the last page. With 7 entries it is (6/3)*3 = 6, so the
                // pages start at 0, 3 and 6. With no entries, -1/3 truncates to 0 and maximum is
                // 0. Pressing next at offset 6 gives min(6, 9) = 6, so the offset stays put.
                int maximum = Math.max(0, ((state.entries.size() - 1) / PAGE_LENGTH) * PAGE_LENGTH);
                int delta = "next".equals(command) ? PAGE_LENGTH : -PAGE_LENGTH;
                state.offset = Math.max(0, Math.min(maximum, state.offset + delta));
                PlaybackWidget.refreshOne(context, widgetId);
                break;
            case "track-previous":
            case "toggle":
            case "track-next":
                WidgetPlayback.command(command);
                break;
            case "meter":
                WidgetPlayback.toggleMeter(context);
                break;
            case "back":
                // Back from inside a playlist reloads the library list. From a top-level list it
                // closes the list and returns to the player.
                if (state != null && ("playlist".equals(state.mode) || "favorites".equals(state.mode))) {
                    load(widget, context, widgetId, "library", "", "Bibliothek");
                } else {
                    STATES.remove(widgetId);
                    PlaybackWidget.refreshOne(context, widgetId);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The account check is repeated because play-list reaches this method without going through
     * the row check. The State is removed before playback starts, so the redraw shows the player
     * panel. WidgetPlayback receives the whole entry list plus the chosen track id.
     */
    private static void play(Context context, int widgetId, State state, int trackIndex) {
        if (state.account != null && !Arrays.equals(state.account, fingerprint(cookie()))) {
            STATES.remove(widgetId);
            PlaybackWidget.refreshOne(context, widgetId);
            return;
        }
        STATES.remove(widgetId);
        WidgetPlayback.start(context, state.mode, state.playlist,
                state.entries.get(trackIndex).id, state.entries);
        PlaybackWidget.refreshOne(context, widgetId);
    }

    /**
     * Rejects intents aimed at widgets that are no longer placed. INVALID_APPWIDGET_ID, the
     * default when the extra is absent, matches no placed id.
     */
    private static boolean exists(AppWidgetManager manager, Context context, int widgetId) {
        for (int current : manager.getAppWidgetIds(new ComponentName(context, PlaybackWidget.class))) {
            if (widgetId == current) return true;
        }
        return false;
    }

    /**
     * Any RuntimeException from CookieManager yields null, which the rest of the class treats as
     * signed out.
     */
    static String cookie() {
        try {
            return CookieManager.getInstance().getCookie(API);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A null cookie gives an empty array, not null. A list loaded while signed out therefore
     * stores a non-null empty account and stays valid as long as the cookie stays null; signing in
     * later changes the digest and drops the list. Comparisons use Arrays.equals, so they compare
     * contents.
     */
    static byte[] fingerprint(String cookie) {
        if (cookie == null) return new byte[0];
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(cookie.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is a required MessageDigest algorithm on the Java platform, so reaching this
            // line is treated as a broken runtime.
            throw new IllegalStateException(error);
        }
    }

    private static void load(PlaybackWidget widget, Context context, int widgetId, String mode,
            String playlist, String title) {
        Context appContext = context.getApplicationContext();
        boolean authenticated = "library".equals(mode) || "favorites".equals(mode)
                || "playlist".equals(mode);
        // The cookie is read here, before the hand-off, so the fetch and the stored fingerprint
        // both reflect the session at tap time. Anonymous modes send no session.
        final String session = authenticated ? cookie() : null;
        State working = new State();
        working.mode = mode;
        working.playlist = playlist;
        working.title = title;
        working.account = authenticated ? fingerprint(session) : null;
        working.message = "Liste wird geladen …";

        // The placeholder replaces any earlier State before the fetch starts. The user sees the
        // loading message at once, and any fetch still pending for this widget will then fail the
        // identity check below.
        STATES.put(widgetId, working);
        PlaybackWidget.refreshOne(appContext, widgetId);
        // The broadcast stays alive until finish runs in the MAIN callback. The finally block
        // there calls finish even when the result is discarded or the redraw throws.
        BroadcastReceiver.PendingResult work = widget.goAsync();
        NETWORK.execute(() -> {
            List<WidgetCatalog.Entry> entries = new ArrayList<>();
            String message = null;
            try {
                entries = WidgetCatalog.load(mode, playlist, session);
                // An empty result and a failed fetch both leave entries empty and differ only in
                // message. A successful non-empty load leaves message null, which bind uses to
                // hide the message view.
                if (entries.isEmpty()) {
                    message = "charts".equals(mode)
                            ? "Zurzeit keine Charts verfügbar."
                            : "Die Liste ist leer.";
                }
            } catch (WidgetCatalog.SignInRequired error) {
                message = "Bitte in der OBG STREAM App anmelden.";
            } catch (Exception error) {
                message = "Liste gerade nicht verfügbar. Erneut auf den Bereich tippen.";
            }
            final List<WidgetCatalog.Entry> finalEntries = entries;
            final String finalMessage = message;
            MAIN.post(() -> {
                try {
                    // This is an identity comparison. If another load, back, a row action or
                    // remove replaced or cleared this widget's State during the fetch, the result
                    // is thrown away.
                    if (STATES.get(widgetId) != working) return;
                    // The cookie may have changed while the fetch ran, for example by signing out.
                    // In that case the list is dropped rather than shown under a different
                    // account.
                    if (working.account != null
                            && !Arrays.equals(working.account, fingerprint(cookie()))) {
                        STATES.remove(widgetId);
                    } else {
                        working.entries = finalEntries;
                        working.message = finalMessage;
                    }
                    PlaybackWidget.refreshOne(appContext, widgetId);
                } finally {
                    if (work != null) work.finish();
                }
            });
        });
    }

    /**
     * Every PendingIntent uses request code 0, so the data URI makes each widget, command and
     * index distinct; otherwise PendingIntents that compare equal would share one slot and
     * FLAG_UPDATE_CURRENT would overwrite each other's extras. For example, widget 42, row 5 gives
     * a path ending in 42/row/5.
     */
    static PendingIntent command(Context context, int widgetId, String command, int index) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, PlaybackWidget.class).setAction(ACTION)
                        .setData(Uri.parse("obg-widget://list/" + widgetId + "/"
                                + command + "/" + index))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                        .putExtra("command", command)
                        .putExtra("index", index),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs during each redraw. A State whose account no longer matches the cookie is dropped
     * first, so the redraw shows the player panel instead of that list.
     */
    static void bind(Context context, RemoteViews views, int widgetId, WidgetLook look) {
        State state = STATES.get(widgetId);
        if (state != null && state.account != null
                && !Arrays.equals(state.account, fingerprint(cookie()))) {
            STATES.remove(widgetId);
            state = null;
        }
        // The section tabs are wired in both panels. A playlist or favorites list lights the
        // library tab, because it is reached from the library.
        String[] sections = {"discover", "library", "charts"};
        for (String section : sections) {
            int viewId = resourceId(context, "obg_widget_" + section);
            views.setOnClickPendingIntent(viewId, command(context, widgetId, section, -1));
            String active = state == null ? "" : state.mode;
            if ("playlist".equals(active) || "favorites".equals(active)) active = "library";
            views.setTextColor(viewId, section.equals(active) ? 0xFFFFE397
                    : look.colors.accent);
        }

        views.setViewVisibility(resourceId(context, "obg_widget_player_panel"),
                state == null ? View.VISIBLE : View.GONE);
        views.setViewVisibility(resourceId(context, "obg_widget_list_panel"),
                state == null ? View.GONE : View.VISIBLE);
        if (state == null) return;

        int play = resourceId(context, "obg_widget_list_play");
        // Hidden in library mode and for empty lists, the two cases receive ignores for play-list.
        views.setViewVisibility(play, !"library".equals(state.mode) && !state.entries.isEmpty()
                ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(play, command(context, widgetId, "play-list", -1));
        views.setTextViewText(resourceId(context, "obg_widget_list_title"), state.title);
        views.setOnClickPendingIntent(resourceId(context, "obg_widget_list_back"),
                command(context, widgetId, "back", -1));
        views.setTextViewText(resourceId(context, "obg_widget_list_message"),
                state.message != null ? state.message : "");
        views.setViewVisibility(resourceId(context, "obg_widget_list_message"),
                state.message == null ? View.GONE : View.VISIBLE);

        // Row clicks carry the absolute entryIndex, so receive indexes state.entries directly.
        // With offset 3 and 5 entries, rows 0 and 1 show entries 3 and 4, and row 2 is gone. The
        // prefix on each name sets song rows apart from rows that open a list.
        for (int row = 0; row < PAGE_LENGTH; row++) {
            int entryIndex = state.offset + row;
            int rowId = resourceId(context, "obg_widget_list_row_" + row);
            views.setViewVisibility(rowId,
                    entryIndex < state.entries.size() ? View.VISIBLE : View.GONE);
            if (entryIndex < state.entries.size()) {
                WidgetCatalog.Entry entry = state.entries.get(entryIndex);
                views.setTextViewText(resourceId(context, "obg_widget_list_name_" + row),
                        ("song".equals(entry.kind) ? "▶  " : "›  ") + entry.title);
                views.setTextViewText(resourceId(context, "obg_widget_list_detail_" + row),
                        entry.detail);
                views.setOnClickPendingIntent(rowId, command(context, widgetId,
                        "row", entryIndex));
            }
        }
        int previous = resourceId(context, "obg_widget_list_prev");
        int next = resourceId(context, "obg_widget_list_next");
        // INVISIBLE keeps the arrows' space, so the layout does not shift between pages. Next
        // hides once offset + 3 reaches the size: with offset 3 and 6 entries it is hidden.
        views.setViewVisibility(previous, state.offset > 0 ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(next, state.offset + PAGE_LENGTH >= state.entries.size()
                ? View.INVISIBLE : View.VISIBLE);
        views.setOnClickPendingIntent(previous, command(context, widgetId, "previous", -1));
        views.setOnClickPendingIntent(next, command(context, widgetId, "next", -1));
    }

    /**
     * Any fetch still pending for these ids later fails the identity check in load and only calls
     * finish.
     */
    static void remove(int[] widgetIds) {
        for (int widgetId : widgetIds) STATES.remove(widgetId);
    }

    private static int resourceId(Context context, String name) {
        return PlaybackWidget.resource(context, name, "id");
    }

    private WidgetLists() {}
}
