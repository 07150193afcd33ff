/*
 * Derives widget glow and accent colors from a cover's ARGB pixels. from sorts usable pixels into
 * a 512-cell RGB cube weighted by channel spread, takes the heaviest cell's average as the main
 * color, then picks the heaviest remaining cell that is colorful and far enough from main as the
 * secondary. Each chosen average becomes a darkened glow and a pastel accent; with no usable pixel
 * the fixed DEFAULT is returned.
 */
package com.telmetec.app;

final class WidgetCoverColors {
    final int light, shadow, accent, secondAccent;
    static final WidgetCoverColors DEFAULT = new WidgetCoverColors(
            0xFF5B3475, 0xFF294A75, 0xFFF0D7FF, 0xFFD4E5FF);

    private static final class Bin {
        int red, green, blue, count;
        double weight;

        /**
         * Only called on bins holding at least one pixel, since a bin is created on its first
         * pixel.
         */
        double[] average() {
            return new double[] {(double) red / count, (double) green / count, (double) blue / count};
        }
    }

    private static double max(double[] c) { return Math.max(c[0], Math.max(c[1], c[2])); }
    private static double min(double[] c) { return Math.min(c[0], Math.min(c[1], c[2])); }

    private static double distanceSquared(double[] a, double[] b) {
        double dr = a[0] - b[0], dg = a[1] - b[1], db = a[2] - b[2];
        return dr * dr + dg * dg + db * db;
    }

    private static int rgb(double red, double green, double blue) {
        return 0xFF000000 | (int) Math.round(red) << 16
                | (int) Math.round(green) << 8 | (int) Math.round(blue);
    }

    // Darkened glow color; near-grey inputs are dimmed flatly, others keep their hue, capped in luminance.
    private static int glow(double[] color, int floor) {
        // high is positive for any bin average, because every kept pixel has a channel of at least
        // 22.
        double high = max(color), dominance = (high - min(color)) / high;
        double[] out = new double[3];
        // A grey input of (100, 100, 100) has dominance 0 and becomes 100 × .32 + 24 = 56 per
        // channel; in a colored input the strongest channel maps to floor.
        for (int i = 0; i < 3; i++) out[i] = dominance < .12
                ? color[i] * .32 + 24 : 12 + Math.pow(color[i] / high, 1.45) * (floor - 12);
        double limit = Math.min(1, 96 / (out[0] * .213 + out[1] * .715 + out[2] * .072));
        return rgb(out[0] * limit, out[1] * limit, out[2] * limit);
    }

    private static int accent(double[] color) {
        double high = max(color);
        // The strongest channel always becomes 255: (200, 100, 0) gives (255, 228, 200).
        return rgb(200 + color[0] * 55 / high, 200 + color[1] * 55 / high, 200 + color[2] * 55 / high);
    }

    private WidgetCoverColors(int light, int shadow, int accent, int secondAccent) {
        this.light = light;
        this.shadow = shadow;
        this.accent = accent;
        this.secondAccent = secondAccent;
    }

    static WidgetCoverColors from(int[] pixels) {
        Bin[] bins = new Bin[512];
        Bin primary = null;
        for (int pixel : pixels) {
            int r = pixel >> 16 & 255, g = pixel >> 8 & 255, b = pixel & 255;
            int high = Math.max(r, Math.max(g, b)), low = Math.min(r, Math.min(g, b));
            // Skips pixels with alpha below 128, near-black ones (max below 22) and near-white
            // ones (min above 243).
            if (pixel >>> 24 < 128 || high < 22 || low > 243) continue;
            // 8x8x8 color cube, three bits per channel
            Bin bin = bins[(r >> 5) * 64 + (g >> 5) * 8 + (b >> 5)];
            if (bin == null) bins[(r >> 5) * 64 + (g >> 5) * 8 + (b >> 5)] = bin = new Bin();
            bin.red += r;
            bin.green += g;
            bin.blue += b;
            bin.count++;
            // Saturated pixels weigh far more, and the .015 term lets grey pixels still count a
            // little.
            bin.weight += Math.pow((high - low) / 255., 1.65) + .015;
            // Ties keep the earlier bin, so the first heaviest cell wins.
            if (primary == null || bin.weight > primary.weight) primary = bin;
        }
        if (primary == null) return DEFAULT;
        double[] main = primary.average();
        Bin secondBin = null;
        for (Bin bin : bins) {
            // Requiring more weight than the current pick means the final secondary is the
            // heaviest bin that passes the checks below.
            if (bin == null || bin == primary || bin.weight <= (secondBin == null ? 0 : secondBin.weight)) continue;
            double[] candidate = bin.average();
            // Rejects near-grey bins (channel spread under 36) and bins within a distance of 80 of
            // main.
            if (max(candidate) - min(candidate) < 36 || distanceSquared(candidate, main) < 6400) continue;
            secondBin = bin;
        }
        // Without a secondary both glows come from main, differing only by floor.
        double[] secondary = secondBin == null ? main : secondBin.average();
        return new WidgetCoverColors(glow(main, 152), glow(secondary, 132), accent(main), accent(secondary));
    }
}
