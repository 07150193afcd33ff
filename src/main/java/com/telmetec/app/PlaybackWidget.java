/*
 * Renders a home-screen playback widget from player state held in static fields and mirrors either
 * a web player running in a WebView or a native player, depending on WidgetPlayback.ownsPlayer().
 * The web-facing entry points (update, clear, updateWebStatus) return early while the native
 * player owns the widget. State changes go through updatePlayer or clearPlayer, which call refresh
 * to rebuild every widget's RemoteViews in views(), while status text and equalizer bars go out as
 * partial updates. While the web player plays, a MeterPoll on the main looper asks the page for
 * spectrum values every 260 ms and feeds them through the shared WidgetMeterResponse into the bar
 * images.
 */
package com.telmetec.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RemoteViews;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackWidget extends AppWidgetProvider {
  /**
   * True once any player state has been applied and false again after clearPlayer; it lets
   * updatePlayer skip repeated reports and decides whether the play button controls playback or
   * opens the app.
   */
  private static boolean session;
  private static String title = "";
  private static String artist = "";
  private static String playbackStatus = "";
  static boolean playing;
  private static boolean canPrevious;
  private static boolean canNext;
  private static Bitmap artwork;
  /**
   * Cached WidgetLook for the current artwork, set to null whenever the artwork reference changes
   * so views() rebuilds it; pushPartial does nothing while it is null.
   */
  private static WidgetLook look;
  private static final long METER_INTERVAL_MS = 260L;
  private static final WidgetMeterResponse meterResponse = new WidgetMeterResponse();
  private static final Handler meterHandler = new Handler(Looper.getMainLooper());
  /**
   * The one active poll; each run compares itself to this field, so replacing or clearing it stops
   * the old poll from rescheduling.
   */
  static MeterPoll meterPoll;
  /**
   * Resource ids resolved on first use by meter(); a zero in levelImages[0] means the lookup has
   * not run yet, and the 17 images cover bar heights 0 to 16.
   */
  private static final int[] bandIds = new int[8];
  private static final int[] levelImages = new int[17];

  public static boolean hasWidgets(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    return manager != null
      && manager.getAppWidgetIds(new ComponentName(context, PlaybackWidget.class)).length != 0;
  }

  private static String widgetRoute(String url) {
    if (url == null) return null;
    Uri uri = Uri.parse(url);
    if (!"https".equals(uri.getScheme())
      || !AppConfig.INSTANCE.getSITE_HOST().equals(uri.getHost())
      || !("/".equals(uri.getPath()) || "/index.html".equals(uri.getPath()))) return null;
    String route = uri.getQueryParameter("obg_widget");
    if (route == null) {
      route = uri.getFragment();
      if (route != null && route.startsWith("obg-widget=")) route = route.substring(11);
    }
    return route != null
      && route.matches("discover|library|charts|equalizer")
        ? route
        : null;
  }

  private static String widgetUrl(String route) {
    return AppConfig.INSTANCE.getBASE_URL().replaceAll("/+$", "") + "/index.html?obg_widget=" + route;
  }

  /**
   * Passes non-widget URLs through unchanged and rewrites widget URLs into the query form, so the
   * fragment form and the root path both end up as the same index.html link.
   */
  public static String normalizeLaunchUrl(String url) {
    String widget = widgetRoute(url);
    return widget == null ? url : widgetUrl(widget);
  }

  /**
   * Returns true only when the WebView already shows the site's page and the URL carries a
   * valid route or a non-empty track key; it then hands the target to a page hook without
   * reloading, and uses location.replace when the hook is missing. A route takes precedence over a
   * track, and a track is read only from the /index.html path. JSONObject.quote turns each value
   * into a quoted, escaped script string literal.
   */
  public static boolean navigate(WebView web, String url) {
    String route = widgetRoute(url);
    Uri uri = Uri.parse(url);
    String track = "https".equals(uri.getScheme())
      && AppConfig.INSTANCE.getSITE_HOST().equals(uri.getHost())
      && "/index.html".equals(uri.getPath())
        ? WidgetCatalog.key(uri.getQueryParameter("obg_widget_track"))
        : "";
    String current = web.getUrl();
    if ((route == null && track.isEmpty()) || current == null) return false;
    Uri currentUri = Uri.parse(current);
    if (!"https".equals(currentUri.getScheme())
      || !AppConfig.INSTANCE.getSITE_HOST().equals(currentUri.getHost())
      || !("/".equals(currentUri.getPath()) || "/index.html".equals(currentUri.getPath()))) return false;
    if (route == null) {
      web.evaluateJavascript(
        "typeof window.OBGPlayWidgetTrack==='function'?window.OBGPlayWidgetTrack("
          + JSONObject.quote(track)
          + "):location.replace("
          + JSONObject.quote(url)
          + ")",
        null);
      return true;
    }
    web.evaluateJavascript(
      "typeof window.OBGOpenWidgetTarget==='function'?window.OBGOpenWidgetTarget("
        + JSONObject.quote(route)
        + "):location.replace("
        + JSONObject.quote(widgetUrl(route))
        + ")",
      null);
    return true;
  }

  /**
   * Stops polling when the web player is not playing, the native player owns the widget, the meter
   * is switched off, there is no WebView or no widget exists. For the same WebView it only swaps
   * in the current widget ids, so the running poll keeps its sequence and timing; a new WebView
   * gets a fresh poll that holds the application context and is posted at once.
   */
  public static void startMeter(Context context, WebView web) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager == null
      ? new int[0]
      : manager.getAppWidgetIds(new ComponentName(context, PlaybackWidget.class));
    if (!playing
      || WidgetPlayback.ownsPlayer()
      || !WidgetPlayback.meterEnabled(context)
      || web == null
      || ids.length == 0) {
      stopMeter();
      return;
    }
    if (meterPoll != null && meterPoll.web == web) {
      meterPoll.ids = ids;
      return;
    }
    stopMeter();
    meterPoll = new MeterPoll(context.getApplicationContext(), web, ids);
    meterHandler.post(meterPoll);
  }

  private static void stopMeter() {
    if (meterPoll != null) {
      meterHandler.removeCallbacks(meterPoll);
      meterPoll = null;
    }
  }

  /**
   * Uses the array only when it has exactly 8 entries and passes null otherwise, which
   * applyMeasured treats as silence; optInt gives 0 for entries that are not numbers.
   */
  static void applySpectrum(Context context, int[] ids, JSONArray raw) {
    int[] levels = raw != null && raw.length() == 8 ? new int[8] : null;
    if (levels != null) {
      for (int index = 0; index < 8; index++) levels[index] = raw.optInt(index);
    }
    applyMeasured(context, ids, levels);
  }

  static void applyNativeSpectrum(Context context, int[] levels) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    if (manager == null) return;
    applyMeasured(
      context, manager.getAppWidgetIds(new ComponentName(context, PlaybackWidget.class)), levels);
  }

  /**
   * Levels count as audible only when they exist and the system animator duration scale is above
   * zero, so bars stay still when animations are switched off. When meterResponse reports no
   * change, the widget update is skipped.
   */
  private static void applyMeasured(Context context, int[] ids, int[] raw) {
    if (ids.length == 0) return;
    boolean audible = raw != null
      && Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        > 0f;
    if (!meterResponse.update(raw, audible)) return;
    pushPartial(context, ids, true, false);
  }

  /**
   * A partial update merges into the views the widget already shows, so only the bars or the
   * status line change. Exceptions from building or sending the views are logged and not rethrown.
   */
  private static void pushPartial(
    Context context, int[] ids, boolean includeSpectrum, boolean includeStatus) {
    if (ids.length == 0) return;
    try {
      if (look == null) return;
      RemoteViews views = widgetViews(context);
      if (includeSpectrum) meter(context, views);
      if (includeStatus) status(context, views);
      AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(ids, views);
    } catch (RuntimeException error) {
      Log.w("OBGPlaybackWidget", "Could not update widget", error);
    }
  }

  private static void resetSpectrum() {
    stopMeter();
    meterResponse.reset();
  }

  /**
   * Each level is scaled by 0.16, rounded and clamped to image 0 to 16: a level of 50 gives 8, and
   * 100 or more gives 16. The glow value becomes the alpha of the flash image.
   */
  private static void meter(Context context, RemoteViews views) {
    if (levelImages[0] == 0) {
      for (int index = 0; index < bandIds.length; index++) {
        bandIds[index] = resource(context, "obg_eq_band_" + index, "id");
      }
      for (int level = 0; level < levelImages.length; level++) {
        levelImages[level] = resource(context, "obg_eq_level_" + level, "drawable");
      }
    }
    int[] levels = meterResponse.levels();
    for (int index = 0; index < bandIds.length; index++) {
      int measured = Math.min(16, Math.max(0, Math.round(levels[index] * 0.16f)));
      views.setImageViewResource(bandIds[index], levelImages[measured]);
    }
    views.setInt(resource(context, "obg_widget_flash", "id"), "setImageAlpha", meterResponse.glow());
  }

  /**
   * Does nothing when the text is unchanged, and sends only the status line rather than a full
   * re-render.
   */
  static void updateStatus(Context context, String status) {
    if (Objects.equals(playbackStatus, status)) return;
    playbackStatus = status;
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    if (manager != null) {
      pushPartial(
        context, manager.getAppWidgetIds(new ComponentName(context, PlaybackWidget.class)), false, true);
    }
  }

  /**
   * Chooses the status in a fixed priority: media error, then blocked or focus loss, user pause,
   * buffering, ended, and finally an inactive player with progress. Seconds become milliseconds,
   * and missing values become -1000; for example, inactive at position 12.5 gives 12500, which is
   * above 0, so it shows as paused.
   */
  public static void updateWebStatus(Context context, JSONObject state) {
    if (WidgetPlayback.ownsPlayer()) return;
    long position = (long) (state.optDouble("position", -1d) * 1000d);
    long duration = (long) (state.optDouble("duration", -1d) * 1000d);
    String status = state.optBoolean("widgetMediaError")
      ? "Audiofehler · erneut versuchen"
      : state.optBoolean("blocked") || state.optBoolean("focusInterrupted")
        ? "Wiedergabe unterbrochen"
        : state.optBoolean("userPaused")
          ? "Pausiert"
          : state.optBoolean("widgetBuffering")
            ? "Audio lädt …"
            : state.optBoolean("widgetEnded")
              ? "Titel beendet"
              : !state.optBoolean("active") && position > 0
                ? "Pausiert"
                : "";
    updateStatus(context, WidgetStatus.describe(status, position, duration));
  }

  /**
   * An empty status hides the line completely instead of leaving blank space.
   */
  private static void status(Context context, RemoteViews views) {
    int id = resource(context, "obg_widget_status", "id");
    views.setTextViewText(id, playbackStatus);
    views.setViewVisibility(id, playbackStatus.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private static RemoteViews widgetViews(Context context) {
    return new RemoteViews(
      context.getPackageName(), resource(context, "obg_play_widget_dynamic", "layout"));
  }

  /**
   * After an app update every widget is re-rendered; other intents go to WidgetLists first and
   * reach the standard provider dispatch only when it does not handle them.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      refresh(context);
    } else if (!WidgetLists.receive(this, context, intent)) {
      super.onReceive(context, intent);
    }
  }

  /**
   * When the meter is switched off, polling stops and null levels are fed in so the bars drop
   * before the full re-render.
   */
  static void refreshMeterSetting(Context context) {
    if (!WidgetPlayback.meterEnabled(context)) {
      stopMeter();
      applyNativeSpectrum(context, null);
    }
    refresh(context);
  }

  @Override
  public void onDisabled(Context context) {
    stopMeter();
    WidgetPlayback.release();
    super.onDisabled(context);
  }

  @Override
  public void onDeleted(Context context, int[] ids) {
    WidgetLists.remove(ids);
    super.onDeleted(context, ids);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) refreshOne(context, id);
  }

  @Override
  public void onAppWidgetOptionsChanged(
    Context context, AppWidgetManager manager, int id, Bundle options) { refreshOne(context, id); }

  public static void update(
    Context context,
    String nextTitle,
    String nextArtist,
    Bitmap nextArtwork,
    boolean nextPlaying,
    boolean nextSkip) {
    if (WidgetPlayback.ownsPlayer()) return;
    // The web player reports one skip flag for both directions.
    updatePlayer(
      context,
      nextTitle,
      nextArtist,
      nextArtwork,
      nextPlaying,
      nextSkip,
      nextSkip);
  }

  /**
   * After the first report, an identical state returns early; the artwork is compared by
   * reference, not by content. The spectrum is reset when playback stops or the title or artist
   * changes, so stale bars from the previous track do not linger.
   */
  static void updatePlayer(
    Context context,
    String nextTitle,
    String nextArtist,
    Bitmap nextArtwork,
    boolean nextPlaying,
    boolean nextCanPrevious,
    boolean nextCanNext) {
    if (session
      && Objects.equals(title, nextTitle)
      && Objects.equals(artist, nextArtist)
      && artwork == nextArtwork
      && playing == nextPlaying
      && canPrevious == nextCanPrevious
      && canNext == nextCanNext) return;

    session = true;
    if (!nextPlaying
      || !Objects.equals(title, nextTitle)
      || !Objects.equals(artist, nextArtist)) resetSpectrum();
    title = nextTitle;
    artist = nextArtist;
    if (artwork != nextArtwork) {
      artwork = nextArtwork;
      look = null;
    }
    playing = nextPlaying;
    canPrevious = nextCanPrevious;
    canNext = nextCanNext;
    refresh(context);
  }

  public static void clear(Context context) {
    if (WidgetPlayback.ownsPlayer()) return;
    clearPlayer(context);
  }

  /**
   * Returns every field to its empty state, and clearing look makes the next render fall back to
   * the launcher icon as the cover.
   */
  static void clearPlayer(Context context) {
    resetSpectrum();
    session = false;
    playing = false;
    canPrevious = canNext = false;
    playbackStatus = "";
    artist = title = "";
    artwork = null;
    look = null;
    refresh(context);
  }

  /**
   * Skips ids that the widget manager no longer knows, and logs render failures.
   */
  static void refreshOne(Context context, int id) {
    try {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      if (manager != null && manager.getAppWidgetInfo(id) != null) {
        manager.updateAppWidget(id, views(context, id, manager.getAppWidgetOptions(id)));
      }
    } catch (RuntimeException error) {
      Log.w("OBGPlaybackWidget", "Could not render widget page", error);
    }
  }

  private static void refresh(Context context) {
    try {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      if (manager == null) return;
      for (int id : manager.getAppWidgetIds(new ComponentName(context, PlaybackWidget.class))) {
        manager.updateAppWidget(id, views(context, id, manager.getAppWidgetOptions(id)));
      }
    } catch (RuntimeException error) {
      Log.w("OBGPlaybackWidget", "Could not update widget", error);
    }
  }

  static int resource(Context context, String name, String type) {
    return context.getResources().getIdentifier(name, type, context.getPackageName());
  }

  /**
   * Each action uses its own request code, so the play, previous and next intents do not overwrite
   * one another.
   */
  private static PendingIntent control(Context context, int code, String action) {
    return PendingIntent.getService(
      context,
      code,
      new Intent(action).setClassName(context, "com.telmetec.app.WebPlaybackService"),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Builds a widget's full layout. On API 31 and later the cover is sized from the widget's
   * minimum size via WidgetSize.cover, and widgets at least 148 dp tall get a larger title and
   * taller rows. meter() has to run before the band loop below, because it fills bandIds on first
   * use.
   */
  private static RemoteViews views(Context context, int id, Bundle options) {
    RemoteViews portrait = widgetViews(context);
    int coverId = resource(context, "obg_widget_art", "id");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
      int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
      int cover = WidgetSize.cover(width, height);
      if (height >= 148) {
        portrait.setTextViewTextSize(resource(context, "obg_widget_title", "id"), TypedValue.COMPLEX_UNIT_SP, 18f);
        portrait.setViewLayoutHeight(
          resource(context, "obg_widget_artist_row", "id"), 20f, TypedValue.COMPLEX_UNIT_DIP);
        portrait.setViewLayoutHeight(
          resource(context, "obg_widget_equalizer", "id"), 18f, TypedValue.COMPLEX_UNIT_DIP);
        portrait.setViewLayoutHeight(
          resource(context, "obg_widget_transport", "id"), 34f, TypedValue.COMPLEX_UNIT_DIP);
      }
      portrait.setViewLayoutWidth(coverId, cover, TypedValue.COMPLEX_UNIT_DIP);
      portrait.setViewLayoutHeight(coverId, cover, TypedValue.COMPLEX_UNIT_DIP);
    }
    int titleId = resource(context, "obg_widget_title", "id");
    int subtitleId = resource(context, "obg_widget_artist", "id");
    int previousId = resource(context, "obg_widget_previous", "id");
    int toggleId = resource(context, "obg_widget_toggle", "id");
    int nextId = resource(context, "obg_widget_next", "id");
    if (look == null) look = new WidgetLook(context, artwork);
    if (look.cover == null) portrait.setImageViewResource(coverId, resource(context, "ic_launcher", "mipmap"));
    else portrait.setImageViewBitmap(coverId, look.cover);
    portrait.setImageViewBitmap(resource(context, "obg_widget_ambient", "id"), look.background);
    portrait.setImageViewBitmap(resource(context, "obg_widget_flash", "id"), look.highlight);
    portrait.setTextColor(subtitleId, look.colors.secondAccent);
    portrait.setTextColor(resource(context, "obg_widget_eq_label", "id"), look.colors.secondAccent);
    meter(context, portrait);
    for (int band : bandIds) {
      portrait.setInt(band, "setColorFilter", look.colors.accent);
    }
    status(context, portrait);
    boolean meter = WidgetPlayback.meterEnabled(context);
    portrait.setTextViewText(
      resource(context, "obg_widget_eq_label", "id"), meter ? "Equalizer" : "EQ aus");
    portrait.setContentDescription(
      resource(context, "obg_widget_equalizer", "id"),
      meter ? "Equalizer ausschalten" : "Equalizer einschalten");
    portrait.setOnClickPendingIntent(
      resource(context, "obg_widget_equalizer", "id"),
      WidgetLists.command(context, id, "meter", -1));
    portrait.setImageViewBitmap(previousId, look.previous);
    portrait.setImageViewBitmap(nextId, look.next);
    portrait.setTextViewText(titleId, title.isEmpty() ? "OBG STREAM" : title);
    portrait.setTextViewText(subtitleId, artist.isEmpty() ? "Musik entdecken" : artist);
    PendingIntent discover = WidgetLists.command(context, id, "discover", -1);
    portrait.setOnClickPendingIntent(coverId, discover);
    portrait.setOnClickPendingIntent(resource(context, "obg_widget_wordmark", "id"), discover);
    portrait.setOnClickPendingIntent(titleId, discover);
    portrait.setOnClickPendingIntent(subtitleId, discover);
    portrait.setImageViewBitmap(toggleId, playing ? look.pause : look.play);
    // The description falls back to opening the app when no session exists, matching the click
    // target chosen below.
    portrait.setContentDescription(toggleId, playing ? "Pause" : session ? "Abspielen" : "OBG STREAM öffnen");
    // Without a session the toggle opens the app like the cover does.
    PendingIntent toggleIntent = discover;
    // When the native player owns the widget, its command goes through WidgetLists; otherwise the
    // service gets the web action that matches the current play state.
    if (WidgetPlayback.ownsPlayer()) {
      toggleIntent = WidgetLists.command(context, id, "toggle", -1);
    } else if (session) {
      toggleIntent = control(context, 7302, playing ? "web.pause" : "web.play");
    }
    portrait.setOnClickPendingIntent(toggleId, toggleIntent);
    // INVISIBLE rather than GONE keeps the transport row's spacing when skipping is not possible.
    portrait.setViewVisibility(previousId, canPrevious ? View.VISIBLE : View.INVISIBLE);
    portrait.setViewVisibility(nextId, canNext ? View.VISIBLE : View.INVISIBLE);
    if (canPrevious) portrait.setOnClickPendingIntent(
      previousId,
      WidgetPlayback.ownsPlayer()
        ? WidgetLists.command(context, id, "track-previous", -1)
        : control(context, 7303, "web.previous"));
    if (canNext) portrait.setOnClickPendingIntent(
      nextId,
      WidgetPlayback.ownsPlayer()
        ? WidgetLists.command(context, id, "track-next", -1)
        : control(context, 7304, "web.next"));
    WidgetLists.bind(context, portrait, id, look);
    return portrait;
  }

  /**
   * Polls the page for spectrum values; sequence and awaiting make sure only the newest script
   * result is used, and only one read is in flight at a time.
   */
  static final class MeterPoll implements Runnable {
    final Context context;
    private final WebView web;
    int[] ids;
    long sequence;
    boolean awaiting;
    private long sampleStarted;

    MeterPoll(Context context, WebView web, int[] ids) {
      this.context = context;
      this.web = web;
      this.ids = ids;
    }

    public void run() {
      // A poll that has been replaced, or that runs while playback is stopped, returns without
      // rescheduling itself.
      if (meterPoll != this || !playing) return;
      String url = web.getUrl();
      Uri uri = url == null ? Uri.EMPTY : Uri.parse(url);
      // Once the page leaves the site's https host, the bars are blanked and polling
      // ends.
      if (!"https".equals(uri.getScheme()) || !AppConfig.INSTANCE.getSITE_HOST().equals(uri.getHost())) {
        applySpectrum(context, ids, null);
        stopMeter();
        return;
      }
      if (awaiting) {
        // Give up on a reading that never came back and blank the meter.
        if (SystemClock.uptimeMillis() - sampleStarted >= 1_800L) {
          // Raising the sequence makes the late callback's ticket stale, so it is ignored if it
          // ever arrives.
          sequence++;
          awaiting = false;
          applySpectrum(context, ids, null);
        }
      } else {
        long ticket = ++sequence;
        awaiting = true;
        sampleStarted = SystemClock.uptimeMillis();
        web.evaluateJavascript(
          "window.OBGReadWidgetSpectrum ? window.OBGReadWidgetSpectrum() : null",
          new ValueCallback<String>() {
            public void onReceiveValue(String value) {
              // Results from reads that have been superseded or timed out are dropped here.
              if (sequence != ticket) return;
              awaiting = false;
              if (meterPoll != MeterPoll.this
                || !playing
                || WidgetPlayback.ownsPlayer()) return;
              JSONArray parsed = null;
              // Only short values that look like an array are parsed; anything else blanks the
              // bars.
              if (value != null && value.length() <= 48 && value.startsWith("[")) {
                try { parsed = new JSONArray(value); } catch (JSONException ignored) {}
              }
              applySpectrum(context, ids, parsed);
            }
          });
      }
      // Reschedules on every run, whether or not a read is still pending, so the timeout check
      // above keeps running.
      meterHandler.postDelayed(this, METER_INTERVAL_MS);
    }
  }
}
