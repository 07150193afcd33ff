/*
 * Records a short summary of the latest uncaught exception in a no-backup file and reads it back
 * later. install wraps the existing default handler so that a snapshot from describe is written
 * atomically through AtomicFile before the previous handler runs. latest returns up to 1,000 bytes
 * of that file, or null when it is missing, empty or unreadable.
 */
package com.telmetec.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

object NativeCrashTrace {
    private const val FILE_NAME = "obg-native-crash-location"
    private const val MAX_TRACE_BYTES = 1_000
    private const val APP_PACKAGE = "com.telmetec.app."
    /**
     * Stops a second exception, concurrent or raised while writing, from saving its own snapshot;
     * it is still passed on.
     */
    private val writing = AtomicBoolean()

    fun install(context: Context) {
        // Without an existing default handler, nothing is installed.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return
        val file = crashFile(context)
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                if (writing.compareAndSet(false, true)) try {
                    write(file, describe(error, Instant.now()))
                } finally {
                    writing.set(false)
                }
            } catch (_: Throwable) {
                // Never hide the original failure behind a monitoring failure.
            }
            previous.uncaughtException(thread, error)
        }
    }

    fun latest(context: Context): String? = try {
        crashFile(context).openRead().use { input ->
            val bytes = ByteArray(MAX_TRACE_BYTES)
            val count = input.read(bytes)
            if (count > 0) String(bytes, 0, count, Charsets.UTF_8) else null
        }
    } catch (_: Throwable) {
        null
    }

    internal fun describe(error: Throwable, time: Instant): String {
        // Follows causes up to 8 deep; root is the deepest of those, and appFrame is the first
        // app-package frame found searching from the deepest cause outward.
        val chain = generateSequence(error, Throwable::cause).take(8).toList()
        val root = chain.last()
        val appFrame = chain.asReversed()
            .firstNotNullOfOrNull { candidate ->
                candidate.stackTrace.firstOrNull { it.className.startsWith(APP_PACKAGE) }
            }
        return buildString {
            append("Android-Absturz · ").append(BuildConfig.VERSION_NAME)
                .append(" · ").append(time).appendLine()
            appendLine("Ausnahme: ${root.javaClass.name.take(150)}")
            root.stackTrace.firstOrNull()?.let { appendLine("Ausgelöst in: ${location(it)}") }
            WidgetCrashFrames.append(this, root)
            appFrame?.let { append("App-Code: ${location(it)}") }
        }.trimEnd()
    }

    private fun location(frame: StackTraceElement): String =
        "${frame.className.take(120)}.${frame.methodName.take(80)}:${frame.lineNumber}"

    private fun crashFile(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, FILE_NAME))

    /**
     * failWrite discards the partial write so the previous snapshot stays, then the error
     * propagates to the catch in install.
     */
    private fun write(file: AtomicFile, snapshot: String) {
        val stream = file.startWrite()
        try {
            stream.write(snapshot.toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }
}
