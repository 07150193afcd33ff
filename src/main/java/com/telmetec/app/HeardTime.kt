package com.telmetec.app

/**
 * Converts media-clock progression into played wall-clock time. Progress is
 * clamped to the observed wall-clock interval.
 */
internal class HeardTime {
    var total = 0L
        private set
    private var pending = 0L
    private var stamp = 0L
    private var position = 0L
    private var playing = false

    fun sample(nextPosition: Long, now: Long, isPlaying: Boolean) {
        val elapsed = (now - stamp).coerceAtLeast(0L)
        val moved = nextPosition - position
        // Only count forward progress while playing; jumps beyond the elapsed
        // time plus a 750 ms tolerance are ignored.
        if (playing && moved > 0L && moved <= elapsed + 750L) {
            // The smaller value is credited, e.g. 1200 ms moved in 1000 ms elapsed counts as 1000.
            val heard = minOf(elapsed, moved)
            total += heard
            pending += heard
        }
        position = nextPosition
        stamp = now
        playing = isPlaying
    }

    /**
     * Resets the reference point without crediting any time.
     */
    fun discontinuity(nextPosition: Long, now: Long, isPlaying: Boolean) {
        position = nextPosition
        stamp = now
        playing = isPlaying
    }

    /**
     * Returns only the time since the last call; total keeps growing.
     */
    fun consume(): Long = pending.also { pending = 0L }
}
