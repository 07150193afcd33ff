/*
 * Value holder for an artist entry with an optional image reference.
 */
package com.telmetec.app

data class CarArtist(
    val id: String,
    val name: String,
    val image: String?,
)
