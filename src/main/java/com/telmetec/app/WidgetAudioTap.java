/*
 * Gives ExoPlayer an audio sink that copies decoded PCM to MeterSink, which fills one
 * WidgetSpectrum per channel and publishes combined band levels as the latest Reading. read()
 * returns those levels only while they are fresh.
 */
package com.telmetec.app;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads PCM in-process between ExoPlayer decoding and audio output.
 */
public final class WidgetAudioTap extends DefaultRenderersFactory {
  /**
   * Written on the audio thread and read from others, which is why the field is volatile.
   */
  private static volatile Reading latest;

  public WidgetAudioTap(Context context) {
    super(context);
  }

  /**
   * Returns null when no reading exists or the newest one is more than 900 ms old, so stalled
   * audio blanks the meter.
   */
  static int[] read() {
    Reading current = latest;
    return current == null || SystemClock.elapsedRealtime() - current.time > 900L ? null : current.levels;
  }

  static void resetReading() {
    latest = null;
  }

  @Override
  protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
    return new DefaultAudioSink.Builder(context)
      .setEnableFloatOutput(enableFloatOutput)
      .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
      .setAudioProcessors(new AudioProcessor[] { new TeeAudioProcessor(new MeterSink()) })
      .build();
  }

  private static final class Reading {
    final int[] levels;
    final long time = SystemClock.elapsedRealtime();

    Reading(int[] levels) { this.levels = levels; }
  }

  private static final class MeterSink implements TeeAudioProcessor.AudioBufferSink {
    private int rate;
    private int channels;
    private int encoding;
    private int cursor;
    private long nextSample;
    private final WidgetSpectrum left = new WidgetSpectrum();
    private final WidgetSpectrum right = new WidgetSpectrum();

    @Override
    public void flush(int sampleRate, int channelCount, int pcmEncoding) {
      rate = sampleRate;
      channels = channelCount;
      encoding = pcmEncoding;
      left.configure(sampleRate);
      right.configure(sampleRate);
      cursor = 0;
      nextSample = 0L;
      resetReading();
    }

    private double sample(ByteBuffer buffer, int position) {
      // 16-bit samples are scaled into the range -1 to 1, and float samples are used as they are.
      return encoding == C.ENCODING_PCM_16BIT
        ? buffer.getShort(position) / 32768d
        : buffer.getFloat(position);
    }

    @Override
    public void handleBuffer(ByteBuffer input) {
      if (!WidgetPlayback.samplesNativeAudio()) {
        cursor = 0;
        return;
      }
      if (rate <= 0 || channels <= 0 || (encoding != C.ENCODING_PCM_16BIT && encoding != C.ENCODING_PCM_FLOAT)) return;
      long now = SystemClock.elapsedRealtime();
      if (cursor == 0 && now < nextSample) return;
      int bytes = encoding == C.ENCODING_PCM_16BIT ? 2 : 4;
      int frameBytes = channels * bytes;
      ByteBuffer buffer = input.duplicate().order(ByteOrder.nativeOrder());
      // Collect WidgetSpectrum.SIZE frames per analysis, then pause 155 ms before the next one.
      for (int frame = buffer.position(); frame + frameBytes <= buffer.limit() && cursor < WidgetSpectrum.SIZE; frame += frameBytes) {
        left.put(cursor, sample(buffer, frame));
        if (channels > 1) right.put(cursor, sample(buffer, frame + bytes));
        cursor++;
      }
      if (cursor == WidgetSpectrum.SIZE) {
        int[] rawLeft = left.levels();
        if (channels > 1) {
          int[] rawRight = right.levels();
          for (int band = 0; band < rawLeft.length; band++) {
            rawLeft[band] = Math.max(rawLeft[band], rawRight[band]);
          }
        }
        latest = new Reading(rawLeft);
        cursor = 0;
        nextSample = now + 155L;
      }
    }
  }
}
