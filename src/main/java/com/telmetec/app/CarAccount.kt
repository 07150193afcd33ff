package com.telmetec.app

/** Vom Player-Konto delegierte Android-Auto-Serverlesungen. */
data class CarAccount(
    val cookie: String?,
    val epoch: Long,
)
