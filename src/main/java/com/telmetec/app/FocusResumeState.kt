package com.telmetec.app

/**
 * Tracks whether playback lost audio focus and whether it should resume on
 * the next focus gain. Repeated losses must not overwrite that intent.
 */
class FocusResumeState {
    var interrupted: Boolean = false
        private set

    var resumePending: Boolean = false
        private set

    fun lost(wanted: Boolean, permanent: Boolean) {
        interrupted = true
        // A permanent loss clears the resume intent, while a transient loss keeps an earlier one:
        // lost(true, false) then lost(false, false) still resumes.
        resumePending = !permanent && (resumePending || wanted)
    }

    fun gained(): Boolean {
        val shouldResume = resumePending
        interrupted = false
        resumePending = false
        return shouldResume
    }

    fun cancel() {
        resumePending = false
    }
}
