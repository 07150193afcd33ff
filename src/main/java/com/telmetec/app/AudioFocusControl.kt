/*
 * Requests media audio focus for playback and reacts to focus changes by pausing on every loss and
 * resuming on regain only when the shared resume state allows it. Callers run acquire() before
 * playing. The listener runs on the main looper and updates held and that state. userPaused() and
 * close() cancel a pending resume, and once close() has run, every later call and callback is
 * ignored.
 */
package com.telmetec.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/** Koordiniert Systemforderungen strikt mit den Nutzerintentionen der App. */
class AudioFocusControl(
    context: Context,
    private val wanted: () -> Boolean,
    private val pause: () -> Unit,
    private val resume: () -> Unit,
) : AutoCloseable {

    private val manager = context.getSystemService(AudioManager::class.java)
    val state = FocusResumeState()
    private var held = false
    private var closed = false
    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        if (closed) return@OnAudioFocusChangeListener
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            -> {
                held = false
                // Records whether playback was wanted and whether the loss is permanent. Ducking
                // pauses too, since the request sets setWillPauseWhenDucked.
                state.lost(wanted(), change == AudioManager.AUDIOFOCUS_LOSS)
                pause()
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                held = true
                if (state.gained()) resume()
            }
        }
    }

    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        .setAcceptsDelayedFocusGain(true)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(listener, Handler(Looper.getMainLooper()))
        .build()

    fun acquire(): Boolean {
        if (closed) return false
        // Skips a new request while focus is held and no interruption is recorded.
        if (held && !state.interrupted) return true
        val result = runCatching { manager.requestAudioFocus(request) }.getOrDefault(
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        )
        // A delayed grant leaves held false until the listener later receives AUDIOFOCUS_GAIN.
        held = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (held) state.gained() else {
            // A delayed result is recorded as a temporary loss, so the later gain can resume,
            // while a failed request counts as permanent.
            state.lost(
                wanted(),
                result != AudioManager.AUDIOFOCUS_REQUEST_DELAYED,
            )
            pause()
        }
        return held
    }

    fun userPaused() = state.cancel()

    override fun close() {
        closed = true
        state.cancel()
        held = false
        manager.abandonAudioFocusRequest(request)
    }
}
