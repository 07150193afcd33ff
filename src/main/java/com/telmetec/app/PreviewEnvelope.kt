package com.telmetec.app

import kotlin.math.min

/**
 * Gain envelope for the 30-second preview: fades in over 0.8s and out over
 * the last 1.2s before the end.
 */
object PreviewEnvelope {
    const val LIMIT_MS = 30000L

    fun gain(positionMs: Long, durationMs: Long): Float {
        // Shorter tracks end at their own duration; zero or unknown duration uses 30s.
        val limit = if (durationMs > 0) min(LIMIT_MS, durationMs) else LIMIT_MS
        val position = positionMs.coerceAtLeast(0L)
        if (position >= limit) return 0f
        // At 400ms gain is 0.5; at 29.4s of 30s, 0.5.
        return min(
            (position / 800f).coerceIn(0f, 1f),
            ((limit - position) / 1200f).coerceIn(0f, 1f),
        )
    }
}
