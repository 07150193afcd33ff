/*
 * Holds one chart row: a positioned track with votes, movement state, and optional cover and
 * audio.
 */
package com.telmetec.app

data class ChartEntry(val entryId: String, val trackId: String, val position: Int, val title: String, val artist: String, val cover: String?, val audio: String?, val hiRes: Boolean, val votes: Int, val movementState: String)
