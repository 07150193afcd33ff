/*
 * Immutable artist profile record: identity, texts, nullable avatar and banner, social links,
 * verification, and a follower count defaulting to zero.
 */
package com.telmetec.app

data class ArtistProfile(
    val userId: String,
    val artistName: String,
    val bio: String,
    val avatar: String?,
    val banner: String?,
    val location: String,
    val website: String,
    val instagram: String,
    val tiktok: String,
    val youtube: String,
    val facebook: String,
    val xUrl: String,
    val soundcloud: String,
    val spotify: String,
    val appleMusic: String,
    val verified: Boolean,
    val followers: Int = 0,
)
