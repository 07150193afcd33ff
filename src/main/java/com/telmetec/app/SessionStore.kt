/*
 * Keeps a session cookie in a Preferences DataStore and mirrors it into SharedPreferences so
 * peekCookie can read it without suspending. Every DataStore access runs under one file-level
 * Mutex shared by all instances, so saves, reads and clears never interleave. Storing a different
 * cookie, or clearing, also wipes SessionProfile and LibraryStore and raises a session_epoch
 * counter.
 */
package com.telmetec.app

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val Context.dataStore by preferencesDataStore(name = "obg_session")
private val sessionMutation = Mutex()

class SessionStore(private val context: Context) {
    private val cookieKey = stringPreferencesKey("session_cookie")
    // Synchronous SharedPreferences copy of the session cookie, readable without awaiting
    // the asynchronous DataStore.
    private val fastPrefs = context.getSharedPreferences("obg_session_fast", Context.MODE_PRIVATE)

    fun peekCookie(): String? = fastPrefs.getString("session_cookie", null)

    // accept is rechecked before, inside and after the DataStore edit, so a caller whose request
    // went stale can stop the write and get false.
    suspend fun saveCookie(cookie: String, accept: () -> Boolean = { true }): Boolean = sessionMutation.withLock {
        if (!accept()) return@withLock false
        // Keeps only the name=value pair, e.g. "sid=abc; Path=/" becomes "sid=abc".
        val normalized = cookie.substringBefore(";")
        context.dataStore.edit { if (accept()) it[cookieKey] = normalized }
        if (!accept()) return@withLock false
        // Compared against the fast copy, so the first save after a clear, when that copy is null,
        // also counts as a switch.
        val switchedAccount = fastPrefs.getString("session_cookie", null) != normalized
        if (switchedAccount) {
            // A different cookie belongs to another session: drop the cached profile and library.
            SessionProfile(context).clear()
            LibraryStore(context).clear()
        }
        fastPrefs.edit()
            .putString("session_cookie", normalized)
            .putLong("session_epoch", fastPrefs.getLong("session_epoch", 0L) + if (switchedAccount) 1L else 0L)
            .apply()
        true
    }

    suspend fun getCookie(): String? = sessionMutation.withLock {
        val prefValue = context.dataStore.data.first()[cookieKey]
        if (!prefValue.isNullOrBlank()) {
            fastPrefs.edit().putString("session_cookie", prefValue).apply()
        }
        prefValue
    }

    suspend fun clear(accept: () -> Boolean = { true }) {
        sessionMutation.withLock {
            if (!accept()) return@withLock
            fastPrefs.edit().remove("session_cookie").putLong("session_epoch", fastPrefs.getLong("session_epoch", 0L) + 1L).apply()
            SessionProfile(context).clear()
            LibraryStore(context).clear()
            context.dataStore.edit { it.remove(cookieKey) }
        }
    }
}
