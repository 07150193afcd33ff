/*
 * Computes the widget's square cover size from its measured dimensions.
 */
package com.telmetec.app;

final class WidgetSize {
    static final int DEFAULT_WIDTH = 250;
    static final int DEFAULT_HEIGHT = 126;
    static final int FRAME_PADDING = 8;
    static final int FOOTER_HEIGHT = 30;
    static final int FOOTER_GAP = 3;
    private WidgetSize() {}
    /**
     * Zero or negative sizes use the defaults. 250x126 gives 126-8-30-3=85 against 250*0.38=95, so
     * 85, clamped to 40..148.
     */
    static int cover(int width, int height) {
        int safeWidth = width > 0 ? width : DEFAULT_WIDTH;
        int safeHeight = height > 0 ? height : DEFAULT_HEIGHT;
        int contentHeight = safeHeight - FRAME_PADDING;
        int proportionalCover = Math.min(
            contentHeight - FOOTER_HEIGHT - FOOTER_GAP,
            (int) (safeWidth * 0.38f)
        );
        return Math.max(40, Math.min(148, proportionalCover));
    }
}
