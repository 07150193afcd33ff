package com.telmetec.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start of LegacyPhoneActivity (the Compose app) against the server that obg.base.url
 * names: -Dstart.url=URL hands it a VIEW link, -Dstart.share=TEXT a shared text, -Dstart.seconds=N
 * lets it run N seconds (default 8). Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LegacyPhoneActivityStart {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runPlaybackService(app)
        val intent = Intent(app, LegacyPhoneActivity::class.java)
        System.getProperty("start.url")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        System.getProperty("start.share")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        val activity = Robolectric.buildActivity(LegacyPhoneActivity::class.java, intent).setup().get()
        StartScreen.show(activity, "LegacyPhoneActivity", System.getProperty("start.seconds")?.toLongOrNull() ?: 8L)
    }
}
