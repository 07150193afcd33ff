/*
 * Outcome of an upload as a success flag and a message.
 */
package com.telmetec.app

data class UploadResult(val ok: Boolean, val message: String)
