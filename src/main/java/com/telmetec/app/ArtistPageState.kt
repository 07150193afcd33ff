package com.telmetec.app

/**
 * The artist page: loading while a load runs, then the payload or an error.
 */
data class ArtistPageState(
    val loading: Boolean = false,
    val payload: ArtistPagePayload? = null,
    val error: String? = null,
)
