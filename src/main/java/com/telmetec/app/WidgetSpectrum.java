/*
 * Turns a block of 2048 audio samples into eight 0..100 levels for octave bands centred from 63 Hz
 * to 8 kHz. The caller sets the sample rate with configure, fills every index through put, and
 * then calls levels. levels runs the FFT in place on the shared real and imag arrays, so the
 * buffer must be refilled before the next call. Without a positive sample rate, levels returns all
 * zeros.
 */
package com.telmetec.app;

final class WidgetSpectrum {
    static final int SIZE = 2048;
    private static final int[] BANDS = {63, 125, 250, 500, 1000, 2000, 4000, 8000};

    private final double[] real = new double[SIZE];
    private final double[] imag = new double[SIZE];
    private final double[] window = new double[SIZE];
    private final double[] cos = new double[SIZE / 2];
    private final double[] sin = new double[SIZE / 2];
    private int sampleRate;

    WidgetSpectrum() {
        // Hann window and FFT twiddle factors
        for (int i = 0; i < SIZE; i++) window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (SIZE - 1));
        for (int i = 0; i < SIZE / 2; i++) {
            double angle = -2 * Math.PI * i / SIZE;
            cos[i] = Math.cos(angle);
            sin[i] = Math.sin(angle);
        }
    }

    void configure(int sampleRate) { this.sampleRate = sampleRate; }

    void put(int index, double value) {
        // Store windowed samples in bit-reversed order for the in-place FFT
        int bit = Integer.numberOfTrailingZeros(SIZE);
        // bit is 11, so the index's low 11 bits are mirrored: index 1 lands at 1024 and index 3 at
        // 1536. The index must lie in 0..2047.
        int reversed = Integer.reverse(index) >>> (Integer.SIZE - bit);
        real[reversed] = value * window[index];
        imag[reversed] = 0;
    }

    int[] levels() {
        int[] result = new int[BANDS.length];
        if (sampleRate <= 0) return result;
        // Iterative radix-2 FFT
        for (int length = 2; length <= SIZE; length *= 2) {
            int half = length / 2;
            for (int offset = 0; offset < SIZE; offset += length) {
                for (int i = 0; i < half; i++) {
                    // step picks the twiddle factor for this stage: 0 at length 2, and i at length
                    // SIZE.
                    int a = offset + i, b = a + half, step = i * (SIZE / length);
                    double tr = real[b] * cos[step] - imag[b] * sin[step];
                    double ti = real[b] * sin[step] + imag[b] * cos[step];
                    real[b] = real[a] - tr;
                    imag[b] = imag[a] - ti;
                    real[a] += tr;
                    imag[a] += ti;
                }
            }
        }
        // Peak power per band mapped from an 80 dB range to 0..100
        for (int band = 0; band < BANDS.length; band++) {
            // The bins span 0.71 to 1.41 times the centre frequency. Bin 0 (DC) is skipped, and
            // the top bin is capped at 1023. At 44100 Hz, the 1000 Hz band covers bins 33..65.
            int min = Math.max(1, (int) Math.round(BANDS[band] * 0.71 * SIZE / sampleRate));
            int max = Math.min(SIZE / 2 - 1, (int) Math.round(BANDS[band] * 1.41 * SIZE / sampleRate));
            double peak = 0;
            // If min exceeds max, peak stays 0, log10 gives negative infinity, and the level
            // clamps to 0.
            for (int bin = min; bin <= max; bin++) peak = Math.max(peak, real[bin] * real[bin] + imag[bin] * imag[bin]);
            // A unit-amplitude sine through the Hann window peaks near SIZE/4 in magnitude, so
            // this brings full scale to about 1.
            double normalized = peak * 16 / ((double) SIZE * SIZE);
            double db = 10 * Math.log10(normalized) + 80;
            // Example: db 40 gives 50.
            result[band] = (int) Math.round(Math.max(0, Math.min(1, db / 80)) * 100);
        }
        return result;
    }

}
