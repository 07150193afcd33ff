/*
 * Starts MainActivity, the WebView shell of the site, under Robolectric with shadowed
 * WebViewCompat and WebViewFeature. It drives the shell from the page side. Page messages reach
 * the listeners registered per bridge name through post. Navigations reach the page's
 * WebViewClient through navigate. Replies the app sends back to the page are collected as JSON in
 * replies, and waitFor runs the main looper until enough have come or a deadline passes. Each test
 * calls start, which clears listeners left by a previous activity before building a new one; stop
 * destroys that activity afterwards.
 */
package com.telmetec.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Under these shadows the activity's message listeners end up in ShadowWebViewCompat.listeners,
 * keyed by bridge name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewCompat::class, ShadowWebViewFeature::class])
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so each access sees the activity the controller currently holds, including after
     * recreate.
     */
    private val activity get() = controller.get()
    /**
     * Looked up by id on each access, so after recreation it returns the new activity's WebView.
     */
    private val web get() = activity.findViewById<WebsiteWebView>(R.id.obg_website_view)
    /**
     * Filled by the reply proxy that post hands to each message; tests clear it between steps.
     */
    private val replies = mutableListOf<JSONObject>()

    private fun start(): MainActivity {
        // The listener map is static in the shadow, so entries from an earlier test's activity
        // would otherwise remain.
        ShadowWebViewCompat.listeners.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    @After
    fun stop() {
        // Guards against tests that end before start was called.
        if (::controller.isInitialized) controller.destroy()
    }

    @Test
    fun theLauncherOpensTheSiteWithItsBridgesAndPageScripts() {
        val app = ApplicationProvider.getApplicationContext<ObgApplication>()
        // The launcher intent of the package must name MainActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        start()
        assertEquals(AppConfig.BASE_URL, web.url)
        assertTrue(ShadowWebViewCompat.listeners.keys.containsAll(setOf("OBGAndroidApp", "OBGAndroidShare")))
        // Scripts are injected when a page finishes, so the callback is invoked by hand before
        // they are read.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        // Only the last evaluated script is kept, so all four marker names have to appear in that
        // single script.
        val scripts = shadowOf(web).lastEvaluatedJavascript
        listOf("__obgAndroidV64", "__obgFormAssistanceV63", "__obgCanvasSwipeV85", "__obgGeneratedShareV67")
            .forEach { assertTrue(it, scripts.contains(it)) }
    }

    @Test
    fun pageMessagesReachTheirHandlers() {
        start()
        post("OBGAndroidApp", """{"type":"media","active":true,"title":"Lied"}""")
        // A media message starts the playback service with the web.state action.
        val service = shadowOf(activity.application).nextStartedService
        assertEquals(WebPlaybackService::class.java.name, service.component?.className)
        assertEquals("web.state", service.action)
        post("OBGAndroidApp", """{"type":"admin","action":"help"}""")
        // The help admin action opens the diagnostics dialog, recognised by its title.
        assertEquals("Hilfe & App-Diagnose", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun aGeneratedFileIsSharedThroughTheFileProviderAndAForgedOneRefused() {
        start()
        // Sixteen bytes that are shared first as image/jpeg and later declared as image/png.
        val jpeg = byteArrayOf(-1, -40, -1, -32) + ByteArray(12)
        // finish=true sends start, one chunk and finish, then waits for three replies.
        share("clip-0001", "image/jpeg", jpeg, finish = true)
        // The replies are the failure message, so a failing run shows which step answered
        // ok=false.
        assertTrue(replies.toString(), replies.all { it.getBoolean("ok") })
        // The started intent carries the actual send intent in its EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream is a content URI under the app's generated-share FileProvider
        // authority.
        assertEquals("com.telmetec.app.preview059.generatedshare", file.authority)

        replies.clear()
        share("clip-0002", "image/png", jpeg, finish = false)
        // The refusal arrives as the last reply, and no activity is started.
        assertEquals(false, replies.last().getBoolean("ok"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A page that reloads in the middle of a share leaves the way free for the next one.
        replies.clear()
        // Started but not finished, so this share is still open when the page reloads.
        share("clip-0003", "image/jpeg", jpeg, finish = false)
        // The page starting to load again is what has to end the open share.
        shadowOf(web).webViewClient.onPageStarted(web, web.url, null)
        // Replies from the abandoned share are dropped, so only the next share's replies are
        // judged.
        replies.clear()
        share("clip-0004", "image/jpeg", jpeg, finish = true)
        assertTrue(replies.toString(), replies.all { it.getBoolean("ok") })
    }

    @Test
    fun shopAndApkLinksOpenTheirSaveDialogs() {
        start()
        // A session cookie for the site is set before the shop link is tapped.
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, "PHPSESSID=kauf1")
        // true means the client took the navigation over instead of letting the WebView load it.
        assertTrue(click("obg-shop-download://order/A17?format=mp3"))
        var picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // The suggested name combines the order id and format: A17 with mp3 gives
        // MUSIC-SHOP-A17.mp3.
        assertEquals("MUSIC-SHOP-A17.mp3", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(click(AppConfig.BASE_URL + "obg-performance/android-download-v2/OBG_STREAM_ANDROID_V002.apk"))
        picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("application/vnd.android.package-archive", picker.type)
        // For the APK link the suggested name is the last path segment of the URL.
        assertEquals("OBG_STREAM_ANDROID_V002.apk", picker.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun theApkLinkSavesTheServedApkToTheChosenTarget() {
        start()
        // The test later fetches this same URL again to compare the saved bytes.
        val url = AppConfig.BASE_URL + "obg-performance/android-download-v1/OBG_STREAM_ANDROID_V123.apk"
        val file = ByteArrayOutputStream()
        val target = Uri.parse("content://downloads.test/OBG_STREAM_ANDROID_V123.apk")
        // Anything written to the target URI lands in this in-memory stream.
        shadowOf(activity.contentResolver).registerOutputStream(target, file)
        assertTrue(click(url))
        // Answers the save dialog with the target, which lets the download run.
        pick(activity, target)
        // Waits until a second toast is shown; its text is checked next.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("APK gespeichert. Du findest sie im gewählten Ordner.", ShadowToast.getTextOfLatestToast())
        // The saved file must equal the bytes the server serves at that URL, fetched again here
        // directly.
        assertArrayEquals(URL(url).readBytes(), file.toByteArray())
    }

    @Test
    fun aChartsLinkShowsTheChartsAndTheirBackButtonClosesThem() {
        start()
        // The chart link is handled inside the app, which adds a GlobalChartsView to the window.
        assertTrue(click("https://globalaitop100.com/"))
        // The back button is the first child of the charts view.
        val back = charts()!!.getChildAt(0) as Button
        assertEquals("Zurück zu OBG STREAM", back.text)
        back.performClick()
        // Closing removes the view from the window's hierarchy.
        assertNull(charts())
    }

    @Test
    fun thePageSurvivesRecreation() {
        start()
        val page = AppConfig.BASE_URL + "index.html"
        // Makes index.html the current history entry before the activity is recreated.
        shadowOf(web).pushEntryToHistory(page)
        controller.recreate()
        // The recreated activity's WebView is back on that page, not on the base URL.
        assertEquals(page, web.url)
    }

    @Test
    fun afterACrashTheNextStartsHelpToolShowsTheTrace() {
        // A no-op default handler is in place before install; finally clears the default handler
        // so later tests start without one.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            NativeCrashTrace.install(ApplicationProvider.getApplicationContext())
            // Calls the handler that is now installed, as the runtime would for an uncaught
            // exception on this thread.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("kaputt"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        // The trace was recorded before this start, so the new activity's help tool finds it.
        start().openAdminTool("help")
        val text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(text, text.contains("Ausnahme: java.lang.IllegalStateException"))
    }

    /** A message from the page of the configured site, as WebView hands it to a listener. */
    private fun post(bridge: String, json: String) = ShadowWebViewCompat.listeners.getValue(bridge).onPostMessage(
        web, WebMessageCompat(json), Uri.parse(AppConfig.BASE_URL.trimEnd('/')), true,
        object : JavaScriptReplyProxy() {
            // Every reply the app sends is parsed as JSON and kept in arrival order.
            override fun postMessage(message: String) { replies += JSONObject(message) }
            // Binary replies are ignored.
            override fun postMessage(message: ByteArray) = Unit
        },
    )

    /** The page's share script: start, one chunk, finish; waits for the app's replies. */
    private fun share(id: String, mime: String, bytes: ByteArray, finish: Boolean) {
        // The chunk carries the bytes in standard Base64.
        val data = Base64.getEncoder().encodeToString(bytes)
        // The declared size equals the length of the bytes sent in the single chunk, sequence 0,
        // that follows.
        post("OBGAndroidShare", """{"id":"$id","op":"start","token":"a","mime":"$mime","size":${bytes.size},"name":"clip","mode":"share"}""")
        post("OBGAndroidShare", """{"id":"$id","op":"chunk","token":"b","sequence":0,"data":"$data"}""")
        if (finish) post("OBGAndroidShare", """{"id":"$id","op":"finish","token":"c"}""")
        // One reply per message: start and chunk give two, and finish gives a third.
        val expected = if (finish) 3 else 2
        // Waits only for the count; whether each reply was ok is left to the caller.
        waitFor { replies.size >= expected }
    }

    /** Runs the main looper, where the app's work resumes, until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // Fifteen seconds; unlike the other helpers, this loop just stops at the deadline and
        // leaves the failure to the caller's assertion.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Sleeps before idling so work on other threads has time to post to the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A main-frame link tapped on the current page. */
    private fun click(url: String) = navigate(web, url)

    /**
     * Depth-first search of the window's views for the first GlobalChartsView; null when none is
     * attached.
     */
    private fun charts(view: View = activity.window.decorView): GlobalChartsView? = when (view) {
        is GlobalChartsView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { charts(view.getChildAt(it)) }
        else -> null
    }
}
