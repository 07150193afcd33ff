/*
 * Drives the LegacyPhoneActivity Compose shell under Robolectric against the stub server through
 * registration, sign-in, guest access, likes, the Top 100 tab, sign-out, shared song links and
 * site links. start clears the stored session, binds PlaybackService and then launches the
 * activity, and close releases both. see polls the semantics tree for up to 10 s because server
 * results arrive asynchronously. Expected titles come from ApiClient, so the tests follow the
 * server's data.
 */
package com.telmetec.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** The shell as LegacyPhoneActivity sets it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OBGStreamAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<ObgApplication>()
    private var scenario: ActivityScenario<LegacyPhoneActivity>? = null
    private var service: ServiceController<PlaybackService>? = null
    /**
     * Fetched as a guest with no cookie when the test instance is built; getOrThrow fails the test
     * at once if the server does not answer.
     */
    private val tracks = runBlocking { ApiClient().tracks(null).getOrThrow() }

    private fun start(intent: Intent = Intent(context, LegacyPhoneActivity::class.java)) {
        // The session store outlives a test (one DataStore per process), so each starts signed out.
        runBlocking { SessionStore(context).clear() }
        // The service is bound before launch, so the activity's controllers can connect to it as
        // soon as it starts.
        service = runPlaybackService(context)
        scenario = ActivityScenario.launch(intent)
    }

    @After fun close() { scenario?.close(); service?.destroy() }

    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * hasClickAction skips non-clickable labels that carry the same text.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun aNewUserRegistersSeesHomeAndTop100LogsOutAndInAgain() {
        // A random address, so every run registers a new account.
        val email = "shell-${UUID.randomUUID()}@example.test"
        start()
        see("Neu hier? Registrieren")
        rule.signInThroughTheForm(email, "Shell Test")
        see("Abmelden"); see(tracks.first().title)
        // A HOME row likes its track on the server.
        see("♡"); rule.onAllNodes(hasText("♡") and hasClickAction())[0].performClick()
        // The account is new, so its likes must end up as exactly the first track.
        rule.waitUntil(10_000) { runBlocking { ApiClient().library(SessionStore(context).getCookie()!!).getOrNull()?.likes } == setOf(tracks.first().id) }

        val chart = runBlocking { ApiClient().top100(null).getOrThrow() }
        click(MainTab.TOP100.label)
        see("AI Top 100 · LIVE"); see(chart.rows.first().title)

        // The cookie is read before sign-out so the test can then check that this value is gone
        // from the browser.
        val session = SessionStore(context).peekCookie()!!
        click("Abmelden")
        see("Neu hier? Registrieren")
        // Signed out in both places: the app's session and the browser's.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); SessionStore(context).peekCookie() == null && session !in CookieManager.getInstance().getCookie(AppConfig.BASE_URL).orEmpty() }
        // No name is given this time; seeing "Shell Test" afterwards shows that the name from
        // registration was loaded back.
        rule.signInThroughTheForm(email)
        see("Abmelden"); see("Shell Test")
    }

    @Test
    fun anEmptyPasswordShowsTheViewModelsMessage() {
        start()
        see("E-Mail")
        rule.onNodeWithText("E-Mail").performTextInput("listener@example.test")
        // Only the email is filled in, leaving the password empty.
        click("Anmelden")
        see("E-Mail und Passwort eingeben.")
    }

    @Test
    fun aGuestSeesTheTracks() {
        start()
        see("Weiter als Gast"); click("Weiter als Gast")
        see(tracks.first().title); see("Gast")
    }

    @Test
    fun aGuestSignsInFromAnArtistPageWithTheFormItOpens() {
        val account = runBlocking { StubAccounts.fresh() }
        start()
        see("Weiter als Gast"); click("Weiter als Gast")
        click(MainTab.DISCOVER.label)
        see("KUPFERKLANG"); click("KUPFERKLANG")
        see("ANMELDEN & FOLGEN"); click("ANMELDEN & FOLGEN")
        see("Neu hier? Registrieren")
        // The form opened from the artist page has no back button.
        rule.onAllNodes(hasText("← ZURÜCK")).assertCountEquals(0)
        rule.signInThroughTheForm(account.email)
        see("Abmelden")
    }

    @Test
    fun aSharedSongLinkOpensTheSongDialog() {
        // A link shared to the app as text; a VIEW link of the site opens the website instead.
        val song = tracks.first { it.audio != null }
        start(Intent(context, LegacyPhoneActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Hör mal: ${PublicLinks.song(song)}"))
        see("WEITER ALS GAST"); click("WEITER ALS GAST")
        see("Geteilter Song"); see(song.title); see("JETZT SPIELEN")
    }

    /**
     * onActivity runs the block before returning, so the captured reference is set.
     */
    private fun activity(): LegacyPhoneActivity { var a: LegacyPhoneActivity? = null; scenario!!.onActivity { a = it }; return a!! }
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url), context, LegacyPhoneActivity::class.java)

    /** Starts the app with a link of the site and reports its root page as the WebView does: the portal goes on to the link. */
    private fun openALinkOfTheSite() {
        // The query string lets the final check prove that the whole link, not just its path, was
        // loaded.
        val link = "${AppConfig.BASE_URL}shop-v1/index.php?kategorie=caps&von=bar"
        scenario = ActivityScenario.launch(view(link))
        rule.waitUntil(10_000) { findWeb(activity().window.decorView) != null }
        val web = findWeb(activity().window.decorView)!!
        // The WebView first loads the site root, not the link.
        assertEquals(AppConfig.BASE_URL, shadowOf(web).lastLoadedUrl)
        // Robolectric's WebView loads nothing, so the page callbacks are fired by hand, as a
        // finished root load would fire them.
        shadowOf(web).webViewClient.onPageStarted(web, AppConfig.BASE_URL, null)
        shadowOf(web).webViewClient.onPageFinished(web, AppConfig.BASE_URL)
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(web).lastLoadedUrl == link }
        // Handled: the activity no longer holds the request.
        assertNull(ReflectionHelpers.getField<MutableState<String?>>(activity(), "websiteRequest").value)
        scenario!!.close()
    }

    @Test
    fun aLinkOfTheSiteOpensThePortalOnItsPageSignedOutAndInAndOneOfAnotherSiteNoWebsite() {
        // A link from another host opens the normal shell with no WebView.
        start(view("https://example.org/shop"))
        see("Weiter als Gast")
        assertNull(findWeb(activity().window.decorView))
        scenario!!.close()
        openALinkOfTheSite()
        // Launched directly rather than through start, which would clear the session that the
        // sign-in below builds on.
        scenario = ActivityScenario.launch(LegacyPhoneActivity::class.java)
        see("Weiter als Gast")
        rule.signInThroughTheForm("link-${UUID.randomUUID()}@example.test", "Link Test")
        see("Abmelden")
        scenario!!.close()
        // The same link again, now signed in.
        openALinkOfTheSite()
    }
}
