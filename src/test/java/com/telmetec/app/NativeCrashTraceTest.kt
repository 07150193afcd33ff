/*
 * Checks that NativeCrashTrace, once installed, stores an uncaught exception as a text report that
 * latest returns afterwards, and that the error still reaches the handler that was in place before
 * it. It also checks that describe lists the throwing frame, any widget frame and the app-code
 * frame.
 */
package com.telmetec.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCrashTraceTest {
    private val context = ApplicationProvider.getApplicationContext<ObgApplication>()

    @Test
    fun aCrashIsKeptForTheNextStart() {
        // Nothing is stored at first, so the report read later can only come from this test's
        // crash.
        assertNull(NativeCrashTrace.latest(context))
        var passedOn: Throwable? = null
        // This stands in for the earlier default handler; install runs after it, so the installed
        // handler has one to pass the error on to.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> passedOn = error }
        try {
            NativeCrashTrace.install(context)
            val crash = IllegalStateException("kaputt")
            // Calls the handler directly, as the runtime would; throwing on the test thread would
            // fail the test instead.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(crash, passedOn)
        } finally {
            // The default handler is process-wide, so it is reset even if an assertion above
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        val trace = NativeCrashTrace.latest(context)!!
        assertTrue(trace, trace.startsWith("Android-Absturz · ${BuildConfig.VERSION_NAME} · "))
        assertTrue(trace, trace.contains("Ausnahme: java.lang.IllegalStateException"))
        // The exception is created inside this test method, which makes this method the first
        // frame in the app's package.
        assertTrue(trace, trace.contains("App-Code: com.telmetec.app.NativeCrashTraceTest.aCrashIsKeptForTheNextStart"))
    }

    @Test
    fun widgetFramesAreNamed() {
        val error = RuntimeException()
        // A hand-made stack: a platform frame on top, then an app widget frame.
        error.stackTrace = arrayOf(
            StackTraceElement("android.widget.RemoteViews", "apply", "RemoteViews.java", 10),
            StackTraceElement("com.telmetec.app.PlaybackWidget", "refresh", "PlaybackWidget.java", 42),
        )
        // A fixed instant, so the assertions depend only on the frames.
        val trace = NativeCrashTrace.describe(error, java.time.Instant.EPOCH)
        assertTrue(trace, trace.contains("Ausgelöst in: android.widget.RemoteViews.apply:10"))
        assertTrue(trace, trace.contains("Widget: com.telmetec.app.PlaybackWidget.refresh:42"))
        // The app-code line closes the report; here it names the same frame as the widget line.
        assertTrue(trace, trace.endsWith("App-Code: com.telmetec.app.PlaybackWidget.refresh:42"))
    }
}
