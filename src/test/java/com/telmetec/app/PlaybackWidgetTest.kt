package com.telmetec.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class PlaybackWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<ObgApplication>()

    @Test
    fun aPlacedWidgetShowsTheIdlePlayer() {
        // The home screen finds the provider info through the receiver's meta-data.
        val provider = ComponentName(context, PlaybackWidget::class.java)
        val meta = context.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA).metaData
        val xml = context.resources.getXml(meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        while (xml.next() != XmlPullParser.START_TAG) Unit
        val info = AppWidgetProviderInfo().apply {
            this.provider = provider
            initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        }
        assertEquals(PlaybackWidget.resource(context, "obg_play_widget_dynamic", "layout"), info.initialLayout)
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addBoundWidget(7, info)

        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setPackage(context.packageName).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        shadowOf(Looper.getMainLooper()).idle()

        val widget = manager.getViewFor(7)
        fun view(name: String) = widget.findViewById<View>(PlaybackWidget.resource(context, name, "id"))
        assertEquals("OBG STREAM", (view("obg_widget_title") as TextView).text.toString())
        assertEquals("Musik entdecken", (view("obg_widget_artist") as TextView).text.toString())
        assertEquals("OBG STREAM öffnen", view("obg_widget_toggle").contentDescription)
        assertEquals(View.GONE, view("obg_widget_status").visibility)
        assertEquals(View.VISIBLE, view("obg_widget_player_panel").visibility)
        assertEquals(View.GONE, view("obg_widget_list_panel").visibility)
    }
}
