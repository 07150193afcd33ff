/*
 * Builds every bitmap a widget needs for one piece of artwork: a 128-pixel cover thumbnail, a
 * palette taken from a 24x24 downsample, two 288x128 panel layers and four 96-pixel control
 * buttons tinted with that palette. All of it is computed in the constructor and kept in final
 * fields. Null or recycled artwork leaves cover null and uses WidgetCoverColors.DEFAULT.
 */
package com.telmetec.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Per-widget bitmaps derived from the cover art. */
final class WidgetLook {

    private static final int PANEL_WIDTH = 288;
    private static final int PANEL_HEIGHT = 128;

    final WidgetCoverColors colors;
    final Bitmap cover;
    final Bitmap background;
    final Bitmap highlight;
    final Bitmap play;
    final Bitmap pause;
    final Bitmap previous;
    final Bitmap next;

    WidgetLook(Context context, Bitmap artwork) {
        cover = coverThumbnail(artwork);
        if (cover == null) {
            colors = WidgetCoverColors.DEFAULT;
        } else {
            // Downsampling to 576 pixels keeps palette extraction cheap, and filtering blends
            // neighbouring pixels before they are sampled.
            Bitmap sample = Bitmap.createScaledBitmap(cover, 24, 24, true);
            int[] pixels = new int[24 * 24];
            sample.getPixels(pixels, 0, 24, 0, 0, 24, 24);
            colors = WidgetCoverColors.from(pixels);
        }
        background = background(colors);
        highlight = highlight(colors);
        play = button(context, "obg_widget_play_glyph", true, colors);
        pause = button(context, "obg_widget_pause_glyph", true, colors);
        previous = button(context, "obg_widget_previous_glyph", false, colors);
        next = button(context, "obg_widget_next_glyph", false, colors);
    }

    private static Bitmap coverThumbnail(Bitmap source) {
        if (source == null || source.isRecycled()) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(source, 128, 128, true);
        // Pixels of HARDWARE bitmaps cannot be read by getPixels, so such a thumbnail is copied
        // into an ARGB_8888 bitmap first.
        return scaled.getConfig() == Bitmap.Config.HARDWARE
                ? scaled.copy(Bitmap.Config.ARGB_8888, false) : scaled;
    }

    /**
     * Replaces only the alpha byte and expects value from 0 to 255. For example, alpha(0xFF112233,
     * 0) gives 0x00112233.
     */
    private static int alpha(int rgb, int value) {
        return (rgb & 0x00FFFFFF) | (value << 24);
    }

    /**
     * Starts from an opaque dark vertical gradient, then lays a light-colour glow near the top
     * left and a shadow-colour glow at the right edge.
     */
    private static Bitmap background(WidgetCoverColors colors) {
        Bitmap bitmap = Bitmap.createBitmap(PANEL_WIDTH, PANEL_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, PANEL_HEIGHT, 0xFF161827,
                0xFF090A0F, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT, paint);
        wash(canvas, paint, 23, 3, 224, colors.light, 222);
        wash(canvas, paint, 280, 63, 180, colors.shadow, 202);
        return bitmap;
    }

    /**
     * Has no base fill, so outside the two accent glows the bitmap stays transparent.
     */
    private static Bitmap highlight(WidgetCoverColors colors) {
        Bitmap bitmap = Bitmap.createBitmap(PANEL_WIDTH, PANEL_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        wash(canvas, paint, 26, 4, 225, colors.accent, 105);
        wash(canvas, paint, 270, 62, 163, colors.secondAccent, 76);
        return bitmap;
    }

    /**
     * Each call fills the whole panel, but the gradient fades to the same colour at zero alpha and
     * CLAMP holds that edge, so nothing shows beyond the radius. The shader is replaced on every
     * call, which lets callers reuse one Paint.
     */
    private static void wash(Canvas canvas, Paint paint, int x, int y, int radius,
            int color, int alpha) {
        paint.setShader(new RadialGradient(x, y, radius, alpha(color, alpha), alpha(color, 0),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT, paint);
    }

    /**
     * Round buttons get a shaded disc of radius 44 plus a 3-pixel accent ring. Their glyph is
     * inset by 23 instead of 8, so it sits inside the disc. mutate keeps the tint from spreading
     * to other drawables built from the same resource.
     */
    private static Bitmap button(Context context, String name, boolean circle,
            WidgetCoverColors colors) {
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (circle) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new RadialGradient(41, 28, 63, colors.light,
                    0xFF0C0E18, Shader.TileMode.CLAMP));
            canvas.drawCircle(48, 48, 44, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(colors.accent);
            paint.setStrokeWidth(3);
            canvas.drawCircle(48, 48, 44, paint);
        }
        Drawable icon = context.getDrawable(context.getResources()
                .getIdentifier(name, "drawable", context.getPackageName())).mutate();
        icon.setTint(colors.accent);
        int inset = circle ? 23 : 8;
        icon.setBounds(inset, inset, size - inset, size - inset);
        icon.draw(canvas);
        return bitmap;
    }
}
