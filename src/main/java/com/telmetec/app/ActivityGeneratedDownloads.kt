/*
 * Lets the user save an already generated temporary file to a location they pick in the system
 * create-document dialog, and reports the outcome to a callback as a JSON object. save stores one
 * pending request and opens the picker; the registered result callback takes that request, copies
 * the file to the chosen URI on the IO dispatcher and replies. The pending and saving flags allow
 * only one save at a time, and the temporary file is deleted on every outcome, including close.
 * The picker is registered in the constructor, so this object must be created before the activity
 * is started.
 */
package com.telmetec.app

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ActivityGeneratedDownloads(private val activity: ComponentActivity) {
    /**
     * One outstanding request: the temporary file, the name reported on success, and the reply
     * callback.
     */
    private data class Pending(
        val file: File,
        val name: String,
        val reply: (JSONObject) -> Unit
    )

    private var pending: Pending? = null
    /**
     * Set from URI selection until the copy finishes; together with pending it makes save reject
     * overlapping requests.
     */
    private var saving = false

    private val picker = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val item = pending ?: return@registerForActivityResult
        pending = null
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            item.file.delete()
            item.reply(JSONObject().put("ok", false).put("cancelled", true).put("error", "Speichern abgebrochen."))
            return@registerForActivityResult
        }
        saving = true
        activity.lifecycleScope.launch {
            val response = try {
                withContext(Dispatchers.IO) {
                    FileInputStream(item.file).use { input ->
                        val output = activity.contentResolver.openOutputStream(uri, "w")
                            ?: throw IllegalArgumentException("Speicherziel konnte nicht geöffnet werden.")
                        // The expected length is read from the file so the copy can be checked
                        // against the bytes actually written.
                        output.use { stream -> copyGeneratedFile(input, stream, item.file.length()) }
                    }
                }
                JSONObject().put("ok", true).put("saved", true).put("name", item.name)
            } catch (e: Exception) {
                JSONObject()
                    .put("ok", false)
                    .put("error", "Datei konnte nicht gespeichert werden. Bitte Speicherziel und freien Speicher prüfen.")
            } finally {
                // Runs whether the copy succeeded or threw, and saving is cleared before reply so
                // the callback can start another save.
                item.file.delete()
                saving = false
            }
            item.reply(response)
        }
    }

    fun save(file: File, mime: String, name: String, reply: (JSONObject) -> Unit) {
        // The file is deleted even on rejection, so the caller never has to clean it up.
        if (pending != null || saving || activity.isFinishing || activity.isDestroyed) {
            file.delete()
            reply(JSONObject().put("ok", false).put("error", "Ein Speichervorgang läuft bereits."))
            return
        }
        pending = Pending(file, name, reply)
        try { picker.launch(createIntent(mime, name)) } catch (e: Exception) {
            // Clearing pending here keeps a failed launch from blocking every later save.
            pending = null; file.delete()
            reply(JSONObject().put("ok", false).put("error", "Android-Speicherdialog konnte nicht geöffnet werden."))
        }
    }

    fun close() {
        // Only a request still waiting on the picker is cancelled; a copy that is already running
        // finishes and replies on its own.
        pending?.let {
            it.file.delete()
            it.reply(JSONObject().put("ok", false).put("cancelled", true).put("error", "Speichern abgebrochen."))
        }
        pending = null
    }

    companion object {
        internal fun createIntent(mime: String, name: String) = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mime
            putExtra(Intent.EXTRA_TITLE, name)
        }

        internal fun copyGeneratedFile(input: InputStream, output: OutputStream, expected: Long) {
            // Generated files must be non-empty and at most 50 MiB.
            require(expected in 1..WebFileShare.MAX_BYTES)
            val written = input.copyTo(output)
            // For example, if 1000 bytes are expected but 900 are written, this throws, and the
            // save callback turns that into an error reply.
            check(written == expected) { "Datei nicht vollständig geschrieben." }
            output.flush()
        }
    }
}
