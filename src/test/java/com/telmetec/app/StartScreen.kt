package com.telmetec.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * For the README's start commands: lets a started activity run, saves its screen as
 * target/<name>.png and prints the texts on it (views and Compose alike, dialogs too; a WebView by its URL).
 * The start class needs @GraphicsMode(NATIVE) for a real picture.
 */
object StartScreen {
    fun show(activity: Activity, name: String, seconds: Long = 3) {
        // Real time passes too, so that replies from the network come in while the main looper runs.
        repeat((seconds * 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        val root = activity.window.decorView
        // Dialogs are windows of their own: each is drawn centred over the activity, as Robolectric places none.
        val windows = listOf(root) + ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { it !== root }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { w -> canvas.save(); canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f); w.draw(canvas); canvas.restore() }
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.application.javaClass.simpleName} / ${activity.javaClass.simpleName}: ${file.absolutePath}")
        windows.flatMap(::texts).filter { it.isNotBlank() }.forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = if (!view.isShown) emptyList() else buildList {
        when (view) {
            is TextView -> add(view.text.toString())
            is WebView -> add("[WebView ${view.url}]")
            is ViewRootForTest -> addAll(texts(view.semanticsOwner.unmergedRootSemanticsNode))
        }
        if (view is ViewGroup && view !is WebView) for (i in 0 until view.childCount) addAll(texts(view.getChildAt(i)))
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
}
