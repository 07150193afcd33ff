package com.telmetec.app

/**
 * Normal completion advances the queue, while a premium preview clears
 * authorization before surfacing an actionable error.
 */
suspend fun PolicyPlayer.onPlaybackStateChanged(endedAd: StreamAd?) {
    when {
        // Identity check, so a stale end event never finishes the spot that is playing now.
        endedAd != null && ad === endedAd -> finishSpot()
        // The preview has run out: report the final progress, then stop playback.
        ad == null && authorized && isPremiumPreview() -> {
            reportProgress(true)
            wantsPlay = false
            // Clearing authorization means a later state change skips the advance branch.
            authorized = false
            engine.pause()
            publish("30 Sekunden angehört. Für diesen Song ist Premium erforderlich.")
        }
        ad == null && authorized -> advance()
        else -> Unit
    }
}
