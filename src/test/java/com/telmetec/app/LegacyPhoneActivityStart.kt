package com.telmetec.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app in Robolectric, its host here: LegacyPhoneActivity with the real ObgApplication against
 * the server that obg.base.url names. -Dstart.url=URL hands it a VIEW link, -Dstart.share=TEXT a shared text;
 * -Dstart.seconds=N (default 8) is how long it runs. Saves target/start/LegacyPhoneActivity.png and prints
 * the texts on the screen. Not part of the test run: surefire's default includes skip *Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LegacyPhoneActivityStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        hostPlaybackService(app)
        val intent = Intent(app, LegacyPhoneActivity::class.java)
        System.getProperty("start.url")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        System.getProperty("start.share")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        ActivityScenario.launch<LegacyPhoneActivity>(intent).use {
            val until = System.currentTimeMillis() + (System.getProperty("start.seconds")?.toLongOrNull() ?: 8L) * 1000
            while (System.currentTimeMillis() < until) { rule.waitForIdle(); Thread.sleep(100) }
            // The screen: every window (the activity's, then dialogs) drawn centred, as Robolectric places none.
            val windows = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            val screen = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(screen)
            windows.forEach { w ->
                canvas.save(); canvas.translate((screen.width - w.width) / 2f, (screen.height - w.height) / 2f); w.draw(canvas); canvas.restore()
            }
            val png = File("target/start/LegacyPhoneActivity.png").apply { parentFile.mkdirs() }
            png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== ${png.path}")
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "), node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.children.flatMap(::texts)
}

/**
 * Robolectric answers a service binding with an empty connection, which Media3's controller cannot take.
 * Until PlaybackService is in the build its binding is refused, so PlayerViewModel's controller never connects.
 */
internal fun hostPlaybackService(app: Application) = shadowOf(app).declareComponentUnbindable(ComponentName(app, "com.telmetec.app.PlaybackService"))
