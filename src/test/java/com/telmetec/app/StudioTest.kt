/*
 * Drives the STUDIO tab and the account block against the test server through the app's view
 * models. signIn logs an account in and saves its cookie to SessionStore, where the view models
 * take the session from. Composables are hosted in a bare ComponentActivity, which the first rule
 * registers with the package manager before the compose rule launches it. Document picks are
 * answered at once by an ActivityResultRegistry supplied through a composition local. waitFor
 * interleaves compose idling, main-looper idling and short real sleeps until a view-model state
 * condition holds. Tests that change a seed account's data restore it in finally.
 */
package com.telmetec.app

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// STUDIO tab and account block against the stand-in server (stubs/), through the app's own view models.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class StudioTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = ApiClient()

    // The compose rule hosts its content in a bare ComponentActivity, which the app's manifest does not list.
    @get:Rule(order = 0) val hostActivity = TestRule { base, _ -> object : Statement() {
        // Rule order 0 wraps order 1, so the activity is registered before the compose rule tries
        // to launch it.
        override fun evaluate() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)); base.evaluate() }
    } }
    /**
     * The compose rule exposes rule.activity, which the billing tests pass to buy().
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A null email registers a fresh listener; otherwise it logs in to a seed account. Either way
     * the cookie is saved and the save must return true.
     */
    private fun signIn(email: String? = null): StubAccount = runBlocking {
        (if (email == null) StubAccounts.fresh() else StubAccounts.login(email)).also { assertTrue(SessionStore(app).saveCookie(it.cookie)) }
    }
    // The view models resume on the main looper, which the compose rule's waitUntil does not run here.
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Compose first, then the main looper, where view-model coroutines resume; only then
            // is the condition read.
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The 20 s deadline is checked after the condition, so a condition that already holds
            // never times out.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Real sleep lets network replies arrive on their own threads between rounds.
            Thread.sleep(20)
        }
    }

    // The system document picker, answered at once: audio requests get the MP3, others the cover.
    private fun picker(audio: Uri, cover: Uri) = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Results are dispatched synchronously during launch, so the chosen file is in the UI
            // as soon as the click returns.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The input must be an array of MIME types; any other input type throws
                // ClassCastException.
                dispatchResult(requestCode, if ((input as Array<*>).contains("audio/mpeg")) audio else cover)
            }
        }
    }

    private fun file(name: String, write: (File) -> Unit): Uri = File(app.cacheDir, name).also(write).let(Uri::fromFile)

    @Test
    fun artistUploadsASingleAfterAFailedOneFindsItInTheCatalogueEditsItAndSeesStats() {
        val artist = signIn("artist1@example.test")
        val studio = ArtistStudioViewModel(app)
        // The session is built by hand as an approved artist, so the tab offers the artist studio.
        val user = UserSession(artist.id, "Nora Nachtigall", artist.email, "artist", "artist", artistApproved = true)
        // Forty silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), so the release also plays.
        val mp3 = file("song.mp3") { file -> file.writeBytes(ByteArray(40 * 417) { if (it % 417 < 3) byteArrayOf(-1, -5, -112)[it % 417] else 0 }) }
        // An all-black 3000 × 3000 PNG, the size the picker's label asks for.
        val cover = file("cover.png") { ImageIO.write(BufferedImage(3000, 3000, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Held in Compose state, so the reassignment after the upload recomposes StudioTab with
        // the new catalogue.
        var tracks by mutableStateOf(runBlocking { api.tracks(artist.cookie).getOrThrow() })
        // Counts StudioTab's change callbacks: 1 after the upload, 2 after the edit.
        var changed = 0
        rule.setContent {
            // Supplying the registry owner through the composition local makes the tab's launchers
            // use picker() instead of the system picker.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker(mp3, cover)) { StudioTab(studio, user, tracks) { changed++ } }
        }
        // The release count at the start is the baseline for the final check of releases + 1.
        waitFor { studio.state.value.myStats != null }
        val releases = studio.state.value.myStats!!.releaseCount

        // The nanoTime suffix keeps the title unique, since releases stay on the server and
        // single() below needs exactly one match.
        val title = "Studio-Single ${System.nanoTime()}"
        rule.onNodeWithText("Artist Studio").performClick()
        rule.onNodeWithText("MP3 wählen").performClick()
        rule.onNodeWithText("Cover wählen (3000 × 3000)").performClick()
        // The picked cover's file name is shown, which proves the picker answered.
        rule.onNodeWithText("cover.png", substring = true).assertExists()
        // Without a title the upload fails; the view model resets its state, the tab loads its cards again.
        rule.onNodeWithText("Single hochladen").performScrollTo().performClick()
        // This exact message shows that the failed upload was rejected for its missing fields.
        waitFor { studio.state.value.error == "Titel, Künstler, Genre und AI-Tool sind erforderlich." }
        // The reset state must reload the profile and the LIVE choices before their cards can be
        // found.
        waitFor { studio.state.value.artistProfile != null && studio.state.value.top100Choices != null }
        // The cards lie further down the list; it scrolls to each.
        listOf(hasText("LIVE-Auswahl speichern"), hasText("Profil speichern"), hasText("Künstler") and hasText("NOVA LUMEN"))
            .forEach { rule.onNode(hasScrollAction()).performScrollToNode(it) }
        rule.onNodeWithText("Titel").performTextInput(title)
        rule.onNodeWithText("Genre").performTextInput("Synthpop")
        rule.onNodeWithText("AI-Tool").performTextInput("Suno")
        // The rights checkbox must be ticked before the upload goes through.
        rule.onNodeWithText("Eigene Rechte an allen Inhalten").performClick()
        rule.onNodeWithText("Single hochladen").performScrollTo().performClick()
        waitFor { changed == 1 }
        // The state's error text is the assertion message, so a failed upload reports the server's
        // reason.
        assertTrue(studio.state.value.error, studio.state.value.success)
        waitFor { studio.state.value.artistProfile != null && studio.state.value.top100Choices != null }
        tracks = runBlocking { api.tracks(artist.cookie).getOrThrow() }
        // single throws on zero or several matches.
        val single = tracks.single { it.title == title }
        assertEquals(artist.id, single.ownerId)
        // The release carries the artist profile's name, not the name in the hand-built session.
        assertEquals("NOVA LUMEN", single.artist)

        rule.onNodeWithText("✎ $title").performScrollTo().performClick()
        // Picks the editable field that holds the title, not the card's text, and replaces its
        // whole content.
        rule.onNode(hasSetTextAction() and hasText(title)).performTextReplacement("$title (Edit)")
        rule.onNodeWithText("Änderungen speichern").performScrollTo().performClick()
        waitFor { changed == 2 }
        // The edit is checked on the server by the release's id, since its title has changed.
        assertEquals("$title (Edit)", runBlocking { api.tracks(artist.cookie).getOrThrow() }.single { it.id == single.id }.title)

        // A successful edit reloads the stats, which now count the new release.
        waitFor { studio.state.value.myStats?.releaseCount == releases + 1 }
        rule.onNodeWithText("Übersicht").performClick()
        // A substring match, since the overview line carries more text than the count.
        rule.onNodeWithText("${releases + 1} Releases", substring = true).assertExists()
    }

    @Test
    fun artistSavesTheProfileBioAndPicksAtMostThreeLiveSongs() {
        val artist = signIn("artist1@example.test")
        val studio = ArtistStudioViewModel(app)
        studio.loadArtistProfile(artist.id)
        studio.loadTop100Choices()
        waitFor { studio.state.value.artistProfile != null && studio.state.value.top100Choices != null }
        val profile = studio.state.value.artistProfile!!
        val choices = studio.state.value.top100Choices!!
        // The current selection is kept so finally can restore it for other tests and reruns.
        val chosen = choices.tracks.filter { it.selected }.map { it.id }
        try {
            studio.saveArtistProfile(profile.copy(bio = "Bio aus dem Studio"))
            // uploading turning false marks the end of the profile save; this view model reports
            // its result through error, even on success.
            waitFor { !studio.state.value.uploading }
            assertEquals("Artist-Profil gespeichert.", studio.state.value.error)
            assertEquals("Bio aus dem Studio", runBlocking { api.artistProfile(artist.id, artist.cookie).getOrThrow() }.bio)

            val ids = choices.tracks.map { it.id }
            studio.saveTop100Choices(ids.take(3) + "109")
            // Four ids are refused before any request, so the message is already set on the next
            // line without waiting.
            assertEquals("Im LIVE-Modus können maximal 3 Songs ausgewählt werden.", studio.state.value.error)
            studio.saveTop100Choices(ids.take(2))
            waitFor { studio.state.value.success && !studio.state.value.top100Saving }
            // The message reports two saved of at most three.
            assertEquals("2 / 3 Top-100-Songs gespeichert.", studio.state.value.error)
            val saved = runBlocking { api.artistTop100LiveChoices(artist.cookie).getOrThrow() }
            // The server keeps the submitted order of the selected songs.
            assertEquals(ids.take(2), saved.tracks.filter { it.selected }.map { it.id })
        } finally {
            // Puts back the seed profile and the original LIVE selection even if an assertion
            // failed.
            runBlocking { api.saveArtistProfile(profile, artist.cookie).getOrThrow(); api.saveArtistTop100LiveChoices(chosen, artist.cookie).getOrThrow() }
        }
    }

    @Test
    fun anArtistWithoutAHeaderSeesNoHeaderImage() {
        val artist = signIn("artist2@example.test")
        val studio = ArtistStudioViewModel(app)
        rule.setContent { StudioTab(studio, UserSession(artist.id, "KUPFERKLANG", artist.email, "artist", "artist", artistApproved = true), emptyList()) {} }
        rule.onNodeWithText("Artist Studio").performClick()
        waitFor { studio.state.value.artistProfile != null }
        rule.onNodeWithContentDescription("Profilbild").assertExists()
        // assertCountEquals(0) shows that no node with the header's description is composed.
        rule.onAllNodesWithContentDescription("Header").assertCountEquals(0)
    }

    @Test
    fun onlyAdminsSeeTheUserList() {
        val admin = signIn("admin@example.test")
        val studio = ArtistStudioViewModel(app)
        // The session is Compose state, so assigning the admin session later recomposes the tab in
        // place.
        var user by mutableStateOf(UserSession(admin.id, role = "artist", artistApproved = false))
        rule.setContent { StudioTab(studio, user, emptyList()) {} }
        // An artist who is not yet approved sees only the waiting notice.
        rule.onNodeWithText("Dein Artist-Konto wartet noch auf die Freigabe.").assertExists()
        user = UserSession(admin.id, "Admin", admin.email, "admin", "admin")
        // The users tab appears only after the session changes to the admin role.
        rule.onNodeWithText("Nutzer").performClick()
        waitFor { studio.state.value.adminUsers.isNotEmpty() }
        rule.onNodeWithText("artist1@example.test").assertExists()
    }

    @Test
    fun passwordChangeNeedsTheCurrentPasswordAndTheNewOneLogsIn() {
        val account = signIn()
        val settings = AccountSettingsViewModel(app)
        settings.changePassword("falsch123", "neues-geheim", "neues-geheim")
        // The wait ends when saving is false and a message has been set.
        waitFor { !settings.state.value.saving && settings.state.value.message != null }
        assertFalse(settings.state.value.success)
        settings.changePassword(StubAccounts.PASSWORD, "neues-geheim", "neues-geheim")
        waitFor { settings.state.value.success }
        assertEquals(account.id, runBlocking { StubAccounts.login(account.email, "neues-geheim") }.id)
        // The old password must now fail, shown through a raw login call.
        assertFalse(runBlocking { api.post("login", JSONObject().put("email", account.email).put("password", StubAccounts.PASSWORD)) }.ok)
    }

    @Test
    fun familyMemberIsAddedByEmailAndRemoved() {
        val member = runBlocking { StubAccounts.fresh() }
        val owner = signIn()
        val family = FamilyViewModel(app)
        // The owner's session drives the block; the two trailing callbacks do nothing.
        rule.setContent { AccountBlock(UserSession(owner.id, "Test", owner.email), AccountSettingsViewModel(app), family, BillingViewModel(app), {}, {}) }
        // The first family load must finish before the test starts a second one.
        waitFor { family.state.value.payload != null }
        // An add that fails while the list reloads ends the loading too.
        family.load(); family.add("niemand@example.test")
        waitFor { family.state.value.message == "Kein Konto mit dieser E-Mail-Adresse." }
        // The failed add must have ended the loading state that the parallel reload started.
        assertFalse(family.state.value.loading)
        rule.onNodeWithText("E-Mail des Mitglieds").performTextInput(member.email)
        rule.onNodeWithText("Mitglied hinzufügen").performClick()
        // Added through the form by the member's email, so the list grows to one entry.
        waitFor { family.state.value.payload?.members?.size == 1 }
        rule.onNodeWithText("Test · ${member.email}").assertExists()
        rule.onNodeWithText("Entfernen").performClick()
        waitFor { family.state.value.payload?.members?.isEmpty() == true }
        // The removal is confirmed on the server as well as in the view model.
        assertTrue(runBlocking { api.familyMembers(owner.cookie).getOrThrow() }.members.isEmpty())
    }

    /** A Play gateway that sells at once: the purchase still needs the server's verification. */
    private class PaidGateway(private val onPurchase: (PlayPurchase) -> Unit) : BillingGateway {
        /**
         * Ready and configured from the start, so buy() goes straight to launch.
         */
        override val state = MutableStateFlow(PlayBillingState(ready = true, configured = true))
        override fun connect() {}
        override fun refreshPurchases() {}
        /**
         * Completes a purchase at once with a fixed token for the requested account; the plan
         * argument is ignored.
         */
        override fun launch(activity: Activity, plan: String, accountId: String) = onPurchase(PlayPurchase(listOf("premium_test"), "token-1", accountId, true, false))
        /**
         * Reports every acknowledgement as failed.
         */
        override fun acknowledge(token: String, callback: (Boolean) -> Unit) = callback(false)
        override fun resetAccount() {}
        override fun setProcessing(processing: Boolean) { state.value = state.value.copy(processing = processing) }
        override fun setVerificationError(message: String) { state.value = state.value.copy(message = message) }
        /**
         * Only the server's verification sets serverVerified; the test checks that it stays false.
         */
        override fun markServerVerified(plan: String, acknowledgementPending: Boolean) { state.value = state.value.copy(serverVerified = true, verifiedPlan = plan) }
        override fun clearMessage() {}
        override fun close() {}
    }

    @Test
    fun buyingIsUnavailableAndTheAccountStaysFree() {
        val account = signIn()
        val billing = BillingViewModel(app)
        rule.setContent { AccountBlock(UserSession(account.id, "Test", account.email), AccountSettingsViewModel(app), FamilyViewModel(app), billing, {}, {}) }
        // No product ids configured: no offers, no store connection.
        rule.onNodeWithText("Abos sind derzeit noch nicht verfügbar.").assertExists()
        // No configured product ids means no offers are listed.
        assertTrue(billing.state.value.offers.isEmpty())
        billing.buy(rule.activity, "premium")
        // Without an offer, buy() ends at once with this message, with no waiting.
        assertEquals("Dieses Abo ist derzeit nicht verfügbar.", billing.state.value.message)

        // Even a store that sells is refused by the server's verification.
        val paid = BillingViewModel(app, products = mapOf("premium_test" to "premium"), factory = { _, onPurchase -> PaidGateway(onPurchase) })
        paid.buy(rule.activity, "premium")
        // The purchase is sent to the server for verification, so the test waits until processing
        // ends and a message arrives.
        waitFor { !paid.state.value.processing && paid.state.value.message != null }
        assertEquals("Google-Play-Käufe werden vom Stand-in-Server nie bestätigt.", paid.state.value.message)
        assertFalse(paid.state.value.serverVerified)
        // The server's own record shows the plan is still free.
        assertEquals("free", runBlocking { api.get("me", account.cookie) }.json!!.getJSONObject("user").getString("plan"))
    }
}
