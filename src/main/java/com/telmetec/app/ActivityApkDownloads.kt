/*
 * Saves APK download links to a user-chosen location: handle parses the link, drops it if the
 * source page fails the portal policy, stores it in pending and opens the system document picker.
 * The picker result reaches save, which takes the pending request and streams the download into
 * the chosen URI on the lifecycle scope. Together, pending and saving allow only one download at a
 * time, from picking to the end of writing.
 */
package com.telmetec.app

import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ActivityApkDownloads(private val activity: ComponentActivity) {
    private var pending: ApkDownloadRequest? = null
    private var saving = false
    /**
     * Registered at construction because result launchers must be registered before the activity
     * is started.
     */
    private val picker: ActivityResultLauncher<String> =
        activity.registerForActivityResult(
            ActivityResultContracts.CreateDocument("application/vnd.android.package-archive"),
        ) { uri -> save(uri) }

    fun handle(url: String, source: String?): Boolean {
        val request = ApkDownloadRequest.parse(url) ?: return false
        // True means the link was recognised as an APK download, even when it is dropped here;
        // false leaves other URLs unhandled.
        if (source == null || !OBGWebPortalPolicy.isAllowedInternalUrl(source)) return true
        // A download is already waiting for a target or being written
        if (pending != null || saving) {
            return true
        }
        pending = request
        try {
            picker.launch(request.name)
        } catch (_: Exception) {
            // Clearing pending keeps a failed launch from blocking every later download.
            pending = null
            Toast.makeText(
                activity,
                "Speicherdialog konnte nicht geöffnet werden.",
                Toast.LENGTH_LONG,
            ).show()
        }
        return true
    }

    private fun save(uri: Uri?) {
        val request = pending
        // Cleared before the null check, so cancelling the picker (null uri) frees the slot.
        pending = null
        if (uri == null || request == null) {
            return
        }
        // Keeps handle rejecting new requests while writing, since pending is already null.
        saving = true
        activity.lifecycleScope.launch {
            try {
                Toast.makeText(activity, "APK wird heruntergeladen …", Toast.LENGTH_SHORT).show()
                ApkDownloadClient().save(request) {
                    // A null stream makes requireNotNull throw, which reaches the catch and
                    // deletes the document.
                    requireNotNull(activity.contentResolver.openOutputStream(uri, "w"))
                }
                Toast.makeText(
                    activity,
                    "APK gespeichert. Du findest sie im gewählten Ordner.",
                    Toast.LENGTH_LONG,
                ).show()
            } catch (error: Exception) {
                // Remove the partially written file, even if the scope is being cancelled
                withContext(NonCancellable + Dispatchers.IO) {
                    runCatching { DocumentsContract.deleteDocument(activity.contentResolver, uri) }
                }
                // Rethrown so the coroutine ends cancelled, without an error toast.
                if (error is CancellationException) {
                    throw error
                }
                Toast.makeText(
                    activity,
                    error.message ?: "APK-Download fehlgeschlagen.",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                saving = false
            }
        }
    }
}
