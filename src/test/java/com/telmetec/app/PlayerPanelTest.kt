package com.telmetec.app

import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shell's player over the real PlaybackService, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that 110 stays on screen below the releases other tests upload.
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
    fun aTappedTrackPlaysInThePanelWithItsQueue() {
        val user = runBlocking { StubAccounts.fresh() }
        runBlocking { SessionStore(context).saveCookie(user.cookie) }
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, user.cookie)
        val service = runPlaybackService(context)
        // 111 is premium-exclusive: a free account hears only its preview, which ends at once here.
        val (first, second) = runBlocking { ApiClient().tracks(null).getOrThrow() }.dropWhile { it.id != "110" }
        // A track lasts only moments of the test's clock, so the session pauses it as it starts to play.
        val player = service.get().mediaSession!!.player
        var played = false
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying && !played) { played = true; player.pause() } }
        })
        try { ActivityScenario.launch(LegacyPhoneActivity::class.java).use {
            see(first.title); click(first.title)
            see("${first.title} – ${first.artist}")
            until("spielt nicht") { played }
            see("▶")
            // The title opens the queue: the tracks of HOME, from the tapped one on.
            click("${first.title} – ${first.artist}")
            see("▶ ${first.title} – ${first.artist}"); see("${second.title} – ${second.artist}")
        } } finally { service.destroy() }
    }
}
