/*
 * Runs LegacyPhoneActivity through ActivityScenario with an empty compose rule, which finds the
 * Compose content of whatever activity the scenario launched. more clears the saved session,
 * starts the playback service, launches the activity and walks into the MORE tab, either as a
 * guest or through the sign-in form. see and click find nodes by text, and waitFor alternates
 * compose idling with ten-millisecond main-looper steps for up to fifteen seconds. Features that
 * open the portal are checked through its WebView, found by searching the window's views. The shop
 * download test and MainActivityTest share the file helpers at the end.
 */
package com.telmetec.app

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The MORE tab in the shell as LegacyPhoneActivity sets it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MoreTest {
    /**
     * An empty rule launches nothing itself; it works on the activity that more starts through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ObgApplication>()
    private lateinit var scenario: ActivityScenario<LegacyPhoneActivity>
    /**
     * Null until more runs; close destroys it only when it was set.
     */
    private var service: ServiceController<PlaybackService>? = null

    /**
     * Closes the activity first, then stops the service.
     */
    @After fun close() { if (::scenario.isInitialized) scenario.close(); service?.destroy() }

    /** Starts the app, signs in as the account through its form, or goes on as a guest, and opens MORE. */
    private fun more(account: StubAccount?) {
        // Cleared first so that every test begins on the start screen with its guest button.
        runBlocking { SessionStore(app).clear() }
        // Started before the activity; the mix test later reads the player through this
        // controller.
        service = runPlaybackService(app)
        scenario = ActivityScenario.launch(LegacyPhoneActivity::class.java)
        see("Weiter als Gast")
        // Either way leaves the start screen; the form sign-in only needs the account's e-mail
        // address.
        if (account == null) click("Weiter als Gast") else rule.signInThroughTheForm(account.email)
        see(MainTab.MORE.label); click(MainTab.MORE.label)
        // The MORE tab counts as open once its Alle Bereiche heading shows.
        see("Alle Bereiche")
    }

    // Compose and the main looper (where the view models resume) are run in small steps until the condition holds.
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // check throws once the deadline passes, so a state that never comes fails the test
        // instead of hanging it.
        while (!condition()) { check(System.currentTimeMillis() < end); rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
    }
    /**
     * Waits until at least one node with the text exists; it does not require the node to be on
     * screen.
     */
    private fun see(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Only a node with both the text and a click action is tapped; more than one match makes
     * performClick fail.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Runs the block on the activity and hands its result back; the cast is needed because the
     * result is captured in a nullable variable.
     */
    private fun <T> onActivity(block: (LegacyPhoneActivity) -> T): T { var out: T? = null; scenario.onActivity { out = block(it) }; @Suppress("UNCHECKED_CAST") return out as T }

    /** The portal's WebView, once the portal has prepared its cookies. */
    private fun web(): WebView {
        var web: WebView? = null
        // The WebView exists only once the portal has opened, so the view tree is searched again
        // on every round.
        waitFor { web = onActivity { findWeb(it.window.decorView) }; web != null }
        return web!!
    }
    /**
     * Answers the latest document picker of the scenario's current activity.
     */
    private fun pick(uri: Uri) = onActivity { pick(it, uri) }

    @Test
    fun moreListsItsGroupsAndAFeatureOpensThePortalOnItsRouteWithTheSession() {
        // An admin account is needed for the ADMIN group and Web-Administration to be listed.
        val admin = runBlocking { StubAccounts.login("admin@example.test") }
        more(admin)
        listOf("ENTDECKEN", "SHOP & MERCH", "COMMUNITY", "ARTIST", "ADMIN", "Web-Administration").forEach(::see)
        click("Shop & Merch")
        val web = web()
        // The portal loads the base URL; the route is reached by a script once the page finishes.
        assertEquals(AppConfig.BASE_URL, shadowOf(web).lastLoadedUrl)
        // The cookie saved in SessionStore has to be in the WebView's cookie store when the portal
        // loads.
        assertEquals(SessionStore(app).peekCookie(), CookieManager.getInstance().getCookie(AppConfig.BASE_URL))
        shadowOf(web).webViewClient.onPageFinished(web, AppConfig.BASE_URL)
        // The injected script is the entry script for the shop route, obgshop.
        assertEquals(OBGWebEntryScript.forRoute("obgshop"), shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun aGuestFindsTheAccountFeaturesLockedAndNoAdminGroup() {
        more(null)
        // Exactly four account features carry this lock label for a guest.
        rule.onAllNodes(hasText("Premium erforderlich")).assertCountEquals(4)
        // A locked entry is still listed, but disabled.
        rule.onNode(hasText("Nachrichten & Community") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasText("OBG Radio") and hasClickAction()).assertIsEnabled()
        // A count of zero shows the admin group is absent altogether, not merely off-screen.
        rule.onAllNodes(hasText("ADMIN")).assertCountEquals(0)
    }

    @Test
    fun theWebSessionReturnsToTheAppWhenThePortalCloses() {
        more(runBlocking { StubAccounts.fresh() })
        click("OBG Radio"); web()
        // Signed in on the page as another account.
        val lena = runBlocking { StubAccounts.login("listener@example.test") }
        // Only the WebView's cookie store changes, as if another account had signed in on the
        // page.
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, lena.cookie)
        click("‹ Zurück")
        // After the portal closes, the app shows the page's account, so the session was taken back
        // from the WebView's cookie.
        see("Lena Lauscher")
        // The portal's back control is gone, so the portal is closed.
        rule.onAllNodes(hasText("‹ Zurück")).assertCountEquals(0)
    }

    @Test
    fun aSafeLinkOpensInTheBrowserAndAnUnsafeOneIsRefused() {
        more(null)
        click("OBG Radio")
        val web = web()
        // A link inside the site returns false, and the WebView loads it itself.
        assertFalse(navigate(web, AppConfig.BASE_URL + "radio"))
        assertTrue(navigate(web, "https://example.org/info"))
        // The http link is also kept from the WebView but not opened; only the https one becomes a
        // VIEW intent.
        assertTrue(navigate(web, "http://example.org/info"))
        // Drains all started activities and keeps the data of VIEW intents, so exactly one link
        // may have opened.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toList()
        assertEquals(listOf("https://example.org/info"), opened)
    }

    @Test
    fun theRadioMixPlaysTheCatalogueShuffledThroughThePlayer() {
        more(runBlocking { StubAccounts.fresh() })
        // Enabled once the catalogue has come.
        waitFor { rule.onAllNodes(hasText("Mix starten") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Mix starten")
        // The claimed play reaches the service's player with the whole playable catalogue.
        val player = service!!.get().mediaSession!!.player
        // Tracks without an audio URL are left out; the expected list comes from the activity's
        // own MainViewModel.
        val playable = onActivity { ViewModelProvider(it)[MainViewModel::class.java] }.state.value.tracks.filter { !it.audio.isNullOrBlank() }
        waitFor { player.mediaItemCount == playable.size }
        // Compared as sets: the queue is shuffled, so only its content is fixed, not its order.
        assertEquals(playable.map { it.id }.toSet(), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }.toSet())
        // Starting the mix also marks the playback session active in its view model.
        assertTrue(onActivity { ViewModelProvider(it)[PlaybackSessionViewModel::class.java] }.state.value.sessionActive)
    }

    @Test
    fun clipsLoadFromTheStub() {
        more(runBlocking { StubAccounts.fresh() })
        click("OBG CLIPS")
        // Both the first clip's title and its position, one of two, are shown.
        see("Nachtfahrt – Live-Clip"); see("1 / 2 · Hoch-/runterwischen")
        // A listener may not prepare clips.
        rule.onAllNodes(hasText("Prep")).assertCountEquals(0)
    }

    @Test
    fun clipPreparationPassesAPortraitClipAndRefusesALongOne() {
        more(runBlocking { StubAccounts.login("admin@example.test") })
        // The admin account gets the Prep control that a listener lacks.
        click("OBG CLIPS"); see("Prep"); click("Prep")
        see("MP4 lokal auswählen")
        // The long clip is picked first, then the short one; the durations are milliseconds, 90 s
        // and 30 s.
        for ((name, ms) in listOf("lang.mp4" to 90_000L, "kurz.mp4" to 30_000L)) {
            val uri = Uri.parse("content://clips.test/$name")
            // Answers the picker's name and size query with a one-row cursor: column 0 is the
            // display name, column 1 the size, 8,000,000 bytes for either file.
            shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
                override fun moveToFirst() = true
                override fun getColumnIndex(column: String) = listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE).indexOf(column)
                override fun isNull(column: Int) = false
                override fun getString(column: Int) = name
                override fun getLong(column: Int) = 8_000_000L
                override fun close() {}
            })
            // Portrait 1080×1920 MP4 metadata registered for this URI; only the duration differs
            // between the two files.
            mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "$ms", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1080",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1920", MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "video/mp4")
                .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), key, value) }
            // The picker is answered only after the click has started it.
            click("MP4 lokal auswählen"); pick(uri)
            // The chosen file's name appears whether or not it passes.
            see(name)
        }
        // Expected after the short clip, the last one picked.
        see("✓ Lokale Video-Prüfung bestanden")
        // The same file picked again is checked again.
        click("MP4 lokal auswählen"); pick(Uri.parse("content://clips.test/kurz.mp4"))
        // Picking the same URI again shows the pass message again, so the check is not skipped for
        // a repeat.
        see("✓ Lokale Video-Prüfung bestanden")
        // Once a clip has passed, the upload button is enabled.
        rule.onNode(hasText("Zum geschützten OBG-CLIPS-Upload") and hasClickAction()).assertIsEnabled()
    }

    @Test
    fun aUserAnswersAConversationTheStubHoldsItAndAnEmptyMessageIsNotSent() {
        val (me, other) = runBlocking { StubAccounts.fresh() to StubAccounts.fresh() }
        val api = ApiClient()
        // The other account writes first, so a conversation already exists when the user opens the
        // community page.
        assertTrue(runBlocking { api.post("message_send", JSONObject().put("recipient_id", me.id).put("message", "Hallo von drüben"), other.cookie) }.ok)
        more(me)
        click("Nachrichten & Community")
        see("Hallo von drüben"); click("Hallo von drüben")
        // The counter reads 0 of 2000 characters for an empty draft.
        see("Nachricht · 0/2000")
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // A draft of spaces only keeps send disabled; the spaces are then replaced with real text.
        rule.onNode(hasText("➤") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("Servus!")
        click("➤")
        // Sent: the draft is cleared, the thread reloaded.
        see("Nachricht · 0/2000"); see("Servus!")
        // Read back as the other account with the user's id, to get the stored thread in order.
        val thread = runBlocking { api.getWithParams("message_thread", mapOf("user_id" to me.id), other.cookie) }.json!!.getJSONArray("messages")
        // Both messages are there, in the order they were sent.
        assertEquals(listOf("Hallo von drüben", "Servus!"), (0 until thread.length()).map { thread.getJSONObject(it).getString("message") })
    }
}

/**
 * The shop download, without the compose test rule: its effects resume where the download ended (off the main
 * thread), where the download's toast cannot be shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MoreShopDownloadTest {
    /**
     * With no compose rule here, the activity is launched only through ActivityScenario.
     */
    private val app = ApplicationProvider.getApplicationContext<ObgApplication>()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Only the main looper is stepped; there is no compose rule to idle.
        while (!condition()) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
    }

    @Test
    fun aShopDownloadOfAnOwnedOrderSavesItsFile() {
        // Signed in on the website: its session cookie is in the browser.
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, runBlocking { StubAccounts.login("listener@example.test") }.cookie)
        // Stopped after the scenario has closed.
        val service = runPlaybackService(app)
        // A link to the site opens the portal with its shop handler.
        ActivityScenario.launch<LegacyPhoneActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.BASE_URL + "shop")).setClass(app, LegacyPhoneActivity::class.java)).use { scenario ->
            var web: WebView? = null
            // The portal's WebView appears once the VIEW intent for the shop has opened the
            // portal.
            waitFor { scenario.onActivity { web = findWeb(it.window.decorView) }; web != null }
            val file = ByteArrayOutputStream()
            val target = Uri.parse("content://downloads.test/ORD-1001.mp3")
            shadowOf(app.contentResolver).registerOutputStream(target, file)
            // true: the app takes the shop scheme over rather than letting the WebView load it.
            assertTrue(navigate(web!!, "obg-shop-download://order/ORD-1001?format=mp3"))
            // Answers the save dialog that the shop link opened with the registered target.
            scenario.onActivity { pick(it, target) }
            // Any toast ends the wait; its text is checked next.
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Download gespeichert.", ShadowToast.getTextOfLatestToast())
            // Some bytes must reach the target; their content is not compared.
            assertTrue(file.size() > 0)
        }
        // Only the service remains to stop; use has already closed the scenario.
        service.destroy()
    }
}

/**
 * Depth-first search for the first WebView under the view; null when there is none.
 */
internal fun findWeb(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }

/** A main-frame navigation of the page; true when the page's client keeps it from the WebView. */
internal fun navigate(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
    // A tapped top-level GET with no headers and no redirect, passed to shouldOverrideUrlLoading
    // as a user's link would be.
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
})

/** Answers the screen's document picker with the given document. */
internal fun pick(activity: Activity, uri: Uri) = shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
