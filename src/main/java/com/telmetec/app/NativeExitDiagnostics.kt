/*
 * Gathers recent process exits from ActivityManager and a locally recorded WebView renderer loss,
 * then hands them to the loaded page as a JSON array of time and reason pairs. recordRenderer
 * persists the renderer entry. publish runs collect on the IO dispatcher, then calls
 * window.OBG_DIAG_ANDROID in the WebView. Only a true reply acknowledges delivery: it advances the
 * history watermark and clears the renderer entry, so anything not acknowledged is offered again
 * by the next publish.
 */
package com.telmetec.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object NativeExitDiagnostics {
    private const val STORE = "obg_native_exit_diagnostics"
    private const val HISTORY_ACK = "history_ack"
    private const val RENDERER_TIME = "renderer_time"
    private const val RENDERER_REASON = "renderer_reason"
    private const val MAX_AGE_MS = 172_800_000L

    /**
     * commit, unlike apply, writes to disk before returning, so the entry persists even if the
     * process ends right afterwards.
     */
    fun recordRenderer(context: Context, crashed: Boolean) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
            .putLong(RENDERER_TIME, System.currentTimeMillis())
            .putString(RENDERER_REASON, if (crashed) "webview_renderer_crash" else "webview_renderer_killed")
            .commit()
    }

    fun publish(activity: ComponentActivity, view: WebView) {
        // The IO block and the script callback use the application context rather than the
        // activity.
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            val batch = withContext(Dispatchers.IO) { collect(app) }
            val reports = batch.history + listOfNotNull(batch.renderer)
            // Returning here acknowledges nothing, so the same reports stay pending for a later
            // call.
            if (reports.isEmpty() || activity.isDestroyed || !view.isAttachedToWindow) return@launch
            if (!OBGWebPortalPolicy.isAllowedInternalUrl(view.url.orEmpty())) return@launch
            val payload = JSONArray()
            reports.forEach {
                payload.put(JSONObject().put("time", it.time).put("reason", it.reason))
            }
            // The callback receives the JSON-encoded return value; when the optional call finds no
            // hook the result is "null", so only a literal true counts as delivery.
            view.evaluateJavascript("window.OBG_DIAG_ANDROID?.($payload)") { result ->
                if (result != "true") return@evaluateJavascript
                val prefs = app.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                // History is sorted by time, so the last entry is the newest; maxOf keeps the
                // watermark from moving backwards if a later acknowledgement already stored a
                // higher value.
                batch.history.lastOrNull()?.let {
                    val current = prefs.getLong(HISTORY_ACK, 0L)
                    editor.putLong(HISTORY_ACK, maxOf(it.time, current))
                }
                batch.renderer?.let {
                    // Clears the entry only if it is unchanged since collect; a recordRenderer
                    // call made while the script ran keeps its newer record.
                    if (it.time == prefs.getLong(RENDERER_TIME, 0L)) {
                        editor.remove(RENDERER_TIME).remove(RENDERER_REASON)
                    }
                }
                editor.apply()
            }
        }
    }

    private fun collect(context: Context): Batch {
        val prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val acknowledged = prefs.getLong(HISTORY_ACK, 0L)
        // The range below starts at cutoff + 1, so with an acknowledgement at 1000 an exit stamped
        // 1000 is skipped and one at 1001 is reported.
        val cutoff = maxOf(now - MAX_AGE_MS, acknowledged)
        // getHistoricalProcessExitReasons needs API 30, pid 0 means all processes, and at most 12
        // records are read; any thrown error yields an empty list.
        val history = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                val exits = context.getSystemService(ActivityManager::class.java)
                    ?.getHistoricalProcessExitReasons(context.packageName, 0, 12).orEmpty()
                exits.filter { it.processName == context.packageName && it.timestamp in (cutoff + 1)..now }
                    .map { Report(it.timestamp, reason(it.reason)) }
                    .distinct()
                    .sortedBy { it.time }
            }.getOrDefault(emptyList())
        } else emptyList()
        val rendererTime = prefs.getLong(RENDERER_TIME, 0L)
        val renderer = prefs.getString(RENDERER_REASON, null)
            ?.takeIf { rendererTime in (now - MAX_AGE_MS)..now }
            ?.let { Report(rendererTime, it) }
        return Batch(history, renderer)
    }

    private fun reason(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "android_anr"
        ApplicationExitInfo.REASON_CRASH -> "android_java_crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "android_native_crash"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "android_low_memory"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "android_user_requested"
        else -> "android_other_exit"
    }

    private data class Report(val time: Long, val reason: String)
    private data class Batch(val history: List<Report>, val renderer: Report?)
}
