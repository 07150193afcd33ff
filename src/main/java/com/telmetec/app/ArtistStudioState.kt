/*
 * Immutable snapshot of one studio screen, with upload progress and outcome plus separate loading
 * and saving flags for stats, admin users, profile and top-100 choices, all defaulting to idle or
 * empty.
 */
package com.telmetec.app

data class ArtistStudioState(
    val uploading: Boolean = false,
    val progressText: String? = null,
    val message: String? = null,
    val error: String? = null,
    val success: Boolean = false,
    val myStats: ArtistStats? = null,
    val statsLoading: Boolean = false,
    val adminUsers: List<AdminUser> = emptyList(),
    val adminUsersLoading: Boolean = false,
    val artistProfile: ArtistProfile? = null,
    val artistLoading: Boolean = false,
    val top100Choices: Top100LiveChoices? = null,
    val top100Loading: Boolean = false,
    val top100Saving: Boolean = false,
)
