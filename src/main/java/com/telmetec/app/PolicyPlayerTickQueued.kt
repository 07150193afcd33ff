package com.telmetec.app

/** Reports progress for a queued tick and always clears the queued flag. */
internal suspend fun PolicyPlayer.tickQueued() {
    try {
        reportProgress()
    } finally {
        // Cleared even when reporting throws, so the flag never stays set.
        tickQueued = false
    }
}
