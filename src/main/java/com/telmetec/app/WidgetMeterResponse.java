/*
 * Turns eight frequency-band values per frame into meter levels rounded to steps of 3 and a glow
 * rounded to steps of 9, smoothing each value between calls. update returns true only when a
 * rounded output changed, so callers can skip redraws that would look the same.
 */
package com.telmetec.app;

import java.util.Arrays;

/** Smooths frequency bands into stepped meter levels and a bass glow for the widget. */
final class WidgetMeterResponse {

    private final double[] heights = new double[8];
    private final int[] levels = new int[8];
    private double bassAverage;
    private double glow;

    /**
     * Null input clears all state and reports a change only if something was visible. Non-null
     * input must hold at least eight bands.
     */
    boolean update(int[] frequencies, boolean playing) {
        if (frequencies == null) {
            boolean changed = glow > 0;
            for (int level : levels) changed |= level != 0;
            reset();
            return changed;
        }

        double sum = 0;
        int lively = 0;
        for (int value : frequencies) {
            if (value > 8) {
                sum += value;
                lively++;
            }
        }
        // floor is the mean of the bands above 8. With energy 50 and floor 40, the target is
        // 10*0.53 + 29*1.19 = 39.81.
        double floor = sum / Math.max(1, lively);
        boolean changed = false;
        for (int index = 0; index < heights.length; index++) {
            double energy = clamp(frequencies[index], 100);
            double target = energy <= 8 ? 0 : clamp((energy - floor) * 0.53
                    + (energy - 21) * 1.19, 100);
            // Bars rise quickly and fall back more slowly.
            double blend = target > heights[index] ? 0.84 : 0.65;
            heights[index] += (target - heights[index]) * blend;
            int rounded = (int) Math.round(heights[index] / 3) * 3;
            changed |= rounded != levels[index];
            levels[index] = rounded;
        }

        double bass = Math.max(frequencies[0], frequencies[1]);
        // bassAverage trails the bass slowly, so a sudden bass hit stands well above it and
        // brightens the glow; when not playing, the glow fades toward zero.
        bassAverage += (bass - bassAverage) * 0.28;
        double expandedGlow = playing
                ? clamp((bass - bassAverage) * 5 + bass * 0.9, 255) : 0;
        int previousGlow = glow();
        glow += (expandedGlow - glow) * (expandedGlow > glow ? 0.67 : 0.43);
        return changed || glow() != previousGlow;
    }

    int[] levels() {
        return levels;
    }

    int glow() {
        return (int) Math.round(glow / 9) * 9;
    }

    void reset() {
        Arrays.fill(heights, 0);
        Arrays.fill(levels, 0);
        bassAverage = 0;
        glow = 0;
    }

    private static double clamp(double value, double maximum) {
        return Math.max(0, Math.min(maximum, value));
    }
}
