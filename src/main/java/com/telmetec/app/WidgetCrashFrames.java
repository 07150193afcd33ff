package com.telmetec.app;

/** Adds the home-screen widget's own frames of a crash to the trace that the help tool shows. */
final class WidgetCrashFrames {
  private static final int MAX_FRAMES = 3;

  private WidgetCrashFrames() {}

  static void append(StringBuilder out, Throwable error) {
    int count = 0;
    for (StackTraceElement frame : error.getStackTrace()) {
      String name = frame.getClassName();
      if (!name.startsWith("com.telmetec.app.Widget") && !name.startsWith("com.telmetec.app.PlaybackWidget")) continue;
      out.append("Widget: ").append(name, 0, Math.min(name.length(), 120)).append('.')
          .append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append('\n');
      if (++count == MAX_FRAMES) break;
    }
  }
}
