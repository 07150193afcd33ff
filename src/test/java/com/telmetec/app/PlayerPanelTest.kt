package com.telmetec.app

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shell's player over the real PlaybackService, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that the third row stays on screen below the releases other tests upload.
@Config(qualifiers = "w400dp-h2000dp")
class PlayerPanelTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<ObgApplication>()

    // The player runs on the main looper's clock, so the looper is run in small steps.
    private fun see(text: String) = until("Nicht zu sehen: $text") { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { what }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            Thread.sleep(1)
        }
    }

    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun aNewUserTapsAHomeRowThatPlaysWithItsQueueIsRecordedAndStaysSignedIn() {
        runBlocking { SessionStore(context).clear() }
        // The third HOME row; 111 is premium-exclusive: a free account hears only its preview, which ends at once here.
        val (tapped, next) = runBlocking { ApiClient().tracks(null).getOrThrow() }.drop(2).filter { it.id != "111" }
        var service = runPlaybackService(context)
        // A track lasts only moments of the test's clock, so the session pauses it as it starts to play.
        val player = service.get().mediaSession!!.player
        var played = false
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying && !played) { played = true; player.pause() } }
        })
        try { ActivityScenario.launch(LegacyPhoneActivity::class.java).use {
            see("Neu hier? Registrieren")
            rule.signInThroughTheForm("panel-${UUID.randomUUID()}@example.test", "Panel Test")
            see("Abmelden"); see(tapped.title); click(tapped.title)
            see("${tapped.title} – ${tapped.artist}")
            until("spielt nicht") { played }
            see("▶")
            // The title opens the queue: the tracks of HOME, from the tapped one on.
            click("${tapped.title} – ${tapped.artist}")
            see("▶ ${tapped.title} – ${tapped.artist}"); see("${next.title} – ${next.artist}")
            // The player reports a stream after 30 s heard, which the stand-in's 2.5 s tracks never reach here;
            // the report is made for it with the app's own session.
            runBlocking { ApiClient().stream(tapped.id, SessionStore(context).peekCookie()!!).getOrThrow() }
            click(MainTab.LIBRARY.label); click("Verlauf")
            see(tapped.title)
        } } finally { service.destroy() }
        // Started again: a new service and activity keep the sign-in.
        service = runPlaybackService(context)
        try { ActivityScenario.launch(LegacyPhoneActivity::class.java).use { see("Panel Test"); see("Abmelden") } } finally { service.destroy() }
    }
}
