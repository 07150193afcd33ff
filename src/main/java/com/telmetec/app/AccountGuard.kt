package com.telmetec.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Discards any account-bound state as soon as either the cookie or the
 * logout/login epoch changes. Capturing the observed value before a network
 * call lets ViewModels reject late responses from an older user as a pair.
 */
class AccountGuard(
    context: Context,
    private val reset: () -> Unit,
) : AutoCloseable {
    /**
     * Equality covers both fields, so a change to either one makes every older ticket stale.
     */
    data class Ticket(
        val cookie: String?,
        val epoch: Long,
    )

    private val prefs =
        context.getSharedPreferences("obg_session_fast", Context.MODE_PRIVATE)

    private var observed = read()

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; an
     * unreferenced listener could be collected and stop firing.
     */
    private val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "session_epoch",
                "session_cookie",
                -> synchronize()
            }
        }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    private fun read(): Ticket =
        Ticket(
            cookie = prefs.getString("session_cookie", null),
            epoch = prefs.getLong("session_epoch", 0L),
        )

    private fun synchronize() {
        val latest = read()
        if (observed != latest) {
            observed = latest
            reset()
        }
    }

    /** Observe a session change before any older response is applied. */
    fun capture(): Ticket {
        synchronize()
        return observed
    }

    /**
     * Compares against a fresh read, not observed, so a change counts even before the listener
     * runs.
     */
    fun isCurrent(ticket: Ticket): Boolean = ticket == read()

    override fun close() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
