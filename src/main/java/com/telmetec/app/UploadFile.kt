/*
 * One upload part: form field, content Uri, name, type and byte cap.
 */
package com.telmetec.app

import android.net.Uri

data class UploadFile(val field: String, val uri: Uri, val filename: String, val mime: String, val maxBytes: Long)
