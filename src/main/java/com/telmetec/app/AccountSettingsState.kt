/*
 * Holds one snapshot of the account-settings screen: progress, message, outcome.
 */
package com.telmetec.app

data class AccountSettingsState(
    val saving: Boolean = false,
    val message: String? = null,
    val success: Boolean = false,
)
