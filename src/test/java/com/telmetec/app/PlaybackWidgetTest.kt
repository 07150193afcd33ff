/*
 * Exercises the home-screen playback widget under Robolectric. place() binds widget id 7 with the
 * provider info read from the receiver's meta-data, and an update broadcast makes the app render
 * the widget's views. The helpers view and text then read those views back from the shadow manager
 * by resource name. The playback tests sign a new account in, give it a two-track playlist, start
 * PlaybackService and walk the widget's library to the first track, polling with until while the
 * main looper's clock advances. One test installs a process-wide ResponseCache and clears it in
 * finally.
 */
package com.telmetec.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import java.io.InputStream
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.SecureCacheResponse
import java.net.URI
import java.net.URLConnection
import java.security.Principal
import java.security.cert.Certificate
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class PlaybackWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<ObgApplication>()
    /**
     * The Robolectric shadow lets the test bind widget ids with addBoundWidget and read the
     * rendered views with getViewFor.
     */
    private val manager = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * JUnit runs this after every test, failed ones included.
     */
    @After fun release() = WidgetPlayback.release()

    /** Places widget 7 as the home screen does: it finds the provider info through the receiver's meta-data. */
    private fun place() {
        val provider = ComponentName(context, PlaybackWidget::class.java)
        // getInt returns the resource id of the provider XML named in the receiver's meta-data.
        val meta = context.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA).metaData
        val xml = context.resources.getXml(meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Advances the parser to the first start tag, the provider element, whose attributes are
        // read next.
        while (xml.next() != XmlPullParser.START_TAG) Unit
        val info = AppWidgetProviderInfo().apply {
            this.provider = provider
            // Reads initialLayout in the Android namespace, with 0 if the attribute is missing,
            // which would then fail the assertion below.
            initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        }
        assertEquals(PlaybackWidget.resource(context, "obg_play_widget_dynamic", "layout"), info.initialLayout)
        // After binding, getViewFor(7) returns views only once the app's provider has updated this
        // id.
        manager.addBoundWidget(7, info)
    }

    /**
     * getViewFor(7) is null until the first update, so place() and the update broadcast must come
     * first.
     */
    private fun view(name: String) = manager.getViewFor(7).findViewById<View>(PlaybackWidget.resource(context, name, "id"))
    private fun text(name: String) = (view(name) as TextView).text.toString()

    /** Runs the main looper, and the player's clock with it, in small steps until the condition holds. */
    private fun until(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock time, 30 s from the first check.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Zeit abgelaufen: $what" }
            // Both steps are needed: idleFor moves the looper's clock by 1 ms for the player, and
            // the sleep gives real time to network replies on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            Thread.sleep(1)
        }
    }

    @Test
    fun aPlacedWidgetShowsTheIdlePlayer() {
        place()
        // Limited to the app's package and carrying id 7, so the app's own receiver updates
        // exactly the placed widget.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setPackage(context.packageName).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        // Delivers the queued broadcast, and with it the widget's update, before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("OBG STREAM", text("obg_widget_title"))
        assertEquals("Musik entdecken", text("obg_widget_artist"))
        assertEquals("OBG STREAM öffnen", view("obg_widget_toggle").contentDescription)
        assertEquals(View.GONE, view("obg_widget_status").visibility)
        assertEquals(View.VISIBLE, view("obg_widget_player_panel").visibility)
        assertEquals(View.GONE, view("obg_widget_list_panel").visibility)
    }

    /**
     * Signs a fresh account in with a playlist of "Nachtfahrt" (110) and "Eisenherz" (109), binds the
     * service and starts the playlist's first row from the widget's library; the track is paused as it
     * starts to play, since it lasts only moments of the test's clock.
     */
    private fun playFromTheWidget(): Pair<ServiceController<PlaybackService>, Player> {
        // getOrThrow and the assertions in StubAccounts fail the test if registration or login
        // fails.
        val user = runBlocking { StubAccounts.fresh() }
        // Signed in on the website: its session cookie is in the browser.
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, user.cookie)
        runBlocking {
            val list = ApiClient().createPlaylist("Widget", user.cookie).getOrThrow()
            // Adds 110 before 109, so row 0 of the playlist is "Nachtfahrt" and next leads to
            // "Eisenherz".
            listOf("110", "109").forEach { ApiClient().addToPlaylist(list.id, it, user.cookie).getOrThrow() }
        }
        val service = runPlaybackService(context)
        // The session must exist once the service is created; otherwise !! throws.
        val player = service.get().mediaSession!!.player
        var played = false
        player.addListener(object : Player.Listener {
            // The flag pauses only the first start, so later plays, such as those started by the
            // toggle test, keep running.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying && !played) { played = true; player.pause() } }
        })
        place()
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setPackage(context.packageName).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        until("Widget") { manager.getViewFor(7) != null }
        // The library lists the account's playlists after its favorites; a playlist row opens its tracks.
        view("obg_widget_library").performClick()
        // Each wait polls with until because the library loads over the network while the looper
        // runs.
        until("Bibliothek") { view("obg_widget_list_panel").visibility == View.VISIBLE && text("obg_widget_list_name_1").endsWith("Widget") }
        view("obg_widget_list_row_1").performClick()
        until("Playlist") { text("obg_widget_list_name_0").endsWith("Nachtfahrt") }
        view("obg_widget_list_row_0").performClick()
        // Both conditions must hold: the player has started once, and the widget shows the new
        // title.
        until("Nachtfahrt spielt") { played && text("obg_widget_title") == "Nachtfahrt" }
        assertEquals("110", player.currentMediaItem!!.mediaId)
        assertEquals(View.VISIBLE, view("obg_widget_player_panel").visibility)
        // The controller is returned so each test can destroy the service it started.
        return service to player
    }

    @Test
    fun aListRowStartsNativePlaybackThatTheWidgetShowsAndControls() {
        val (service, player) = playFromTheWidget()
        // Play and pause from the widget reach the player.
        view("obg_widget_toggle").performClick()
        // The track was paused as it started, so the first tap resumes it.
        until("spielt wieder") { player.isPlaying }
        until("Pause-Taste") { view("obg_widget_toggle").contentDescription == "Pause" }
        view("obg_widget_toggle").performClick()
        // playWhenReady is checked here, since isPlaying is already false during buffering.
        until("pausiert") { !player.playWhenReady }
        service.destroy()
    }

    @Test
    fun nextFromTheWidgetReachesThePlayerOfAnAdFreeAccount() {
        // Installed before the service starts, so the app's policy request is answered by
        // AdFreePolicy.
        ResponseCache.setDefault(AdFreePolicy)
        try {
            val (service, player) = playFromTheWidget()
            until("Weiter-Taste") { view("obg_widget_next").visibility == View.VISIBLE }
            view("obg_widget_next").performClick()
            until("Eisenherz") { text("obg_widget_title") == "Eisenherz" }
            assertEquals("109", player.currentMediaItem!!.mediaId)
            service.destroy()
        } finally {
            // Reset in finally, so later tests reach the server even when this test fails.
            ResponseCache.setDefault(null)
        }
    }

    /**
     * Stands for a paid account, which the stand-in server never grants: the test answers the policy
     * check (GET free-policy-v447.php) as ad-free itself, and every other request reaches the server.
     */
    private object AdFreePolicy : ResponseCache() {
        /**
         * Returning null is a cache miss, so any request other than a GET to that path goes to the
         * server; matching on the path suffix ignores host and port.
         */
        override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? =
            if (method != "GET" || !uri.path.endsWith("/free-policy-v447.php")) null else object : SecureCacheResponse() {
                // A cached response keeps its status line under the null header key.
                override fun getHeaders(): Map<String?, List<String>> = mapOf(null to listOf("HTTP/1.1 200 OK"))
                override fun getBody(): InputStream = """{"ok":true,"adFree":true}""".byteInputStream()
                override fun getCipherSuite() = "TLS_AES_128_GCM_SHA256"
                override fun getLocalCertificateChain(): List<Certificate>? = null
                override fun getServerCertificateChain(): List<Certificate> = emptyList()
                override fun getPeerPrincipal(): Principal? = null
                override fun getLocalPrincipal(): Principal? = null
            }
        /**
         * Nothing is stored, so only the policy request is answered from here.
         */
        override fun put(uri: URI, connection: URLConnection): CacheRequest? = null
    }
}
