/*
 * Builds widget status text from a playback position and duration, each shown as "m:ss". The
 * position is clamped to the duration, and the time is appended to the base text only when the
 * base is "Pausiert".
 */
package com.telmetec.app;

import java.util.Locale;

final class WidgetStatus {
    static String time(long positionMs, long durationMs) {
        if (positionMs < 0 || durationMs <= 0) return "";
        // A position past the end displays as the duration.
        long position = Math.min(durationMs, positionMs);
        return timePart(position) + " / " + timePart(durationMs);
    }

    static String describe(String base, long positionMs, long durationMs) {
        String time = time(positionMs, durationMs);
        if (base.isEmpty()) return time;
        // An empty time or any other base returns the base unchanged.
        return time.isEmpty() || !"Pausiert".equals(base) ? base : base + " · " + time;
    }

    private static String timePart(long milliseconds) {
        // The division truncates, and minutes never roll into hours: 3725000 ms shows as 62:05.
        long seconds = milliseconds / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private WidgetStatus() {}
}
