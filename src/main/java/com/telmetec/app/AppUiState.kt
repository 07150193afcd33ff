/*
 * Holds one immutable snapshot of the app's screen state: session checking, login or guest status,
 * loading flags, messages, user, tracks and the Top 100 chart.
 */
package com.telmetec.app

data class AppUiState(
    val checkingSession: Boolean = true,
    val sessionVerified: Boolean = false,
    val authMode: String = "login",
    val loggedIn: Boolean = false,
    val guestMode: Boolean = false,
    val loading: Boolean = false,
    val contentLoading: Boolean = false,
    val message: String? = null,
    val contentMessage: String? = null,
    val user: UserSession? = null,
    val tracks: List<Track> = emptyList(),
    val top100: List<ChartEntry> = emptyList(),
    val top100Released: Boolean = false,
    val top100Mode: String = "offline"
)
