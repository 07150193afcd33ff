package com.telmetec.app

internal suspend fun PolicyPlayer.handleSetPlayWhenReady(
    requestEpoch: Long,
    playWhenReady: Boolean,
    carPlayEpoch: Long?,
) {
    // A newer play/pause request supersedes this one.
    if (requestEpoch != playIntentEpoch) return

    if (!playWhenReady) {
        wantsPlay = false
        engine.pause()
        reportProgress()
        return
    }
    wantsPlay = true
    focusInterrupted = false
    admissionError = null
    if (adBlocked || ad != null) {
        claimSlot(carPlayEpoch)
        if (policy == null) refreshPolicy()
    }
    when {
        // A pending ad completion takes priority over every other resume path.
        adCompletion != null -> finishSpot()
        // With ads blocked, a missing spot or engine error restarts ads; a policy-side ad in
        // progress is reloaded, not begun.
        adBlocked && (ad == null || engine.playerError != null) -> {
            if (policy?.state?.adInProgress == true) loadSpot()
            else beginAds()
        }

        ad != null -> {
            publish()
            playEngine()
        }

        pending != null -> select(pending!!, pendingResume, carPlayEpoch)
        queue.isNotEmpty() ->
            select(PolicyPlayer.Selection(queue, index, resumePosition()), true, carPlayEpoch)

        else -> Unit
    }
}
