package com.telmetec.app

/** One playlist with its track count and optional cover. */
data class PlaylistSummary(val id: String, val name: String, val trackCount: Int, val cover: String?)
