package com.telmetec.app

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Web playback as the page starts it: MainActivity's bridge → WebPlaybackService → notification and widget. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewCompat::class, ShadowWebViewFeature::class])
class WebPlaybackTest {
    private lateinit var activity: ActivityController<MainActivity>
    private var service: ServiceController<WebPlaybackService>? = null
    private val web get() = activity.get().findViewById<WebsiteWebView>(R.id.obg_website_view)
    private val playing = """{"type":"media","active":true,"intended":true,"canSkip":true,"title":"Lied","artist":"Band","position":12,"duration":200}"""

    @Before
    fun open() {
        ShadowWebViewCompat.listeners.clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        service?.destroy()
        activity.destroy()
    }

    /** A page message through the bridge; the service runs from the start intent the bridge sends. */
    private fun page(json: String): WebPlaybackService {
        ShadowWebViewCompat.listeners.getValue("OBGAndroidApp").onPostMessage(
            web, WebMessageCompat(json), Uri.parse(AppConfig.BASE_URL.trimEnd('/')), true,
            object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) = Unit
                override fun postMessage(message: ByteArray) = Unit
            },
        )
        shadowOf(activity.get().application).nextStartedService?.let {
            service = Robolectric.buildService(WebPlaybackService::class.java, it).create().startCommand(0, 1)
        }
        return service!!.get()
    }

    private fun actions(context: Context) =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(6401).actions

    @Test
    fun pagePlaybackShowsItsNotificationWhoseActionsReachThePageAndStopsWhenIdle() {
        val running = page(playing)
        assertEquals(listOf("Zurück", "Pause", "Weiter", "Beenden"), actions(running).map { it.title.toString() })

        val pause = actions(running)[1].actionIntent
        running.onStartCommand(shadowOf(pause).savedIntent, 0, 2)
        assertTrue(shadowOf(web).lastEvaluatedJavascript, shadowOf(web).lastEvaluatedJavascript.contains("userPause()"))
        assertEquals("Abspielen", actions(running)[1].title.toString())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertFalse(shadowOf(running).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(shadowOf(running).isStoppedBySelf)
    }

    @Test
    fun theWidgetShowsTheTrackThePagePlays() {
        val context = activity.get().application
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addBoundWidget(9, AppWidgetProviderInfo().apply {
            provider = ComponentName(context, PlaybackWidget::class.java)
            initialLayout = PlaybackWidget.resource(context, "obg_play_widget_dynamic", "layout")
        })
        page(playing)
        page(playing.replace("\"active\":true", "\"active\":false,\"userPaused\":true"))
        // The status line goes out as a partial update, which Robolectric's widget host shows on the next redraw.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setPackage(context.packageName).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(9)))
        shadowOf(Looper.getMainLooper()).idle()
        val widget = manager.getViewFor(9)
        fun view(name: String) = widget.findViewById<View>(PlaybackWidget.resource(context, name, "id"))
        assertEquals("Lied", (view("obg_widget_title") as TextView).text.toString())
        assertEquals("Band", (view("obg_widget_artist") as TextView).text.toString())
        assertEquals("Abspielen", view("obg_widget_toggle").contentDescription)
        assertEquals("Pausiert · 0:12 / 3:20", (view("obg_widget_status") as TextView).text.toString())
    }
}
