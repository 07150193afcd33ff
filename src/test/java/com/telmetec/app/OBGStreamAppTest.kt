package com.telmetec.app

import android.content.Intent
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** The shell as LegacyPhoneActivity sets it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OBGStreamAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<ObgApplication>()
    private var scenario: ActivityScenario<LegacyPhoneActivity>? = null
    private var service: ServiceController<PlaybackService>? = null
    private val tracks = runBlocking { ApiClient().tracks(null).getOrThrow() }

    private fun start(intent: Intent = Intent(context, LegacyPhoneActivity::class.java)) {
        // The session store outlives a test (one DataStore per process), so each starts signed out.
        runBlocking { SessionStore(context).clear() }
        service = runPlaybackService(context)
        scenario = ActivityScenario.launch(intent)
    }

    @After fun close() { scenario?.close(); service?.destroy() }

    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun aNewUserRegistersSeesHomeAndTop100LogsOutAndInAgain() {
        val email = "shell-${UUID.randomUUID()}@example.test"
        start()
        see("Neu hier? Registrieren"); click("Neu hier? Registrieren")
        see("Name")
        rule.onNodeWithText("Name").performTextInput("Shell Test")
        rule.onNodeWithText("E-Mail").performTextInput(email)
        rule.onNodeWithText("Passwort").performTextInput(StubAccounts.PASSWORD)
        click("Registrieren")
        see("Abmelden"); see(tracks.first().title)
        // A HOME row likes its track on the server.
        see("♡"); rule.onAllNodes(hasText("♡") and hasClickAction())[0].performClick()
        rule.waitUntil(10_000) { runBlocking { ApiClient().library(SessionStore(context).getCookie()!!).getOrNull()?.likes } == setOf(tracks.first().id) }

        val chart = runBlocking { ApiClient().top100(null).getOrThrow() }
        click(MainTab.TOP100.label)
        see("AI Top 100 · LIVE"); see(chart.rows.first().title)

        click("Abmelden")
        see("Neu hier? Registrieren")
        rule.onNodeWithText("E-Mail").performTextInput(email)
        rule.onNodeWithText("Passwort").performTextInput(StubAccounts.PASSWORD)
        click("Anmelden")
        see("Abmelden"); see("Shell Test")
    }

    @Test
    fun anEmptyPasswordShowsTheViewModelsMessage() {
        start()
        see("E-Mail")
        rule.onNodeWithText("E-Mail").performTextInput("listener@example.test")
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
    fun aSharedSongLinkOpensTheSongDialog() {
        // A link shared to the app as text; a VIEW link of the site opens the website instead.
        val song = tracks.first { it.audio != null }
        start(Intent(context, LegacyPhoneActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Hör mal: ${PublicLinks.song(song)}"))
        see("WEITER ALS GAST"); click("WEITER ALS GAST")
        see("Geteilter Song"); see(song.title); see("JETZT SPIELEN")
    }
}
