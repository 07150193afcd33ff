/*
 * User account record; with no arguments it is a listener on the free plan, not artist-approved.
 */
package com.telmetec.app

data class UserSession(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val accountType: String = "listener",
    val role: String = "listener",
    val plan: String = "free",
    val artistApproved: Boolean = false
)
