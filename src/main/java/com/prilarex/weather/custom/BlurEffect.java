/*
 * Blurs a bitmap with a separable box blur. draw reads the pixels, runs blur along rows and then
 * along the columns of that result, and paints the outcome at the canvas origin. The SRC transfer
 * mode replaces what the canvas held instead of blending over it. The source bitmap is never
 * written. toBitmap turns a drawable into a bitmap the constructor can take.
 */
package com.prilarex.weather.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

/**
 * A box blur of a bitmap, horizontal then vertical, drawn in place of what the canvas held.
 */
public class BlurEffect {
    private final Bitmap bitmap;
    /**
     * Pixels taken on each side of the centre; the default of 1 averages up to three pixels per
     * pass.
     */
    private int radius = 1;

    public BlurEffect(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A drawable without a size of its own is drawn at 64 x 64. */
    public static Bitmap toBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 64;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 64;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void setRadius(float radius) {
        // Rounded and raised to at least 1: 0.3 gives 1, 2.6 gives 3, and a negative value gives
        // 1.
        this.radius = Math.max(1, Math.round(radius));
    }

    public void draw(Canvas canvas) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One packed ARGB int per pixel, row after row, with a stride equal to the width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = blur(blur(pixels, width, height, true), width, height, false);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0, 0, paint);
    }

    /** Each pixel becomes the mean of its neighbours within the radius along rows or columns. */
    private int[] blur(int[] source, int width, int height, boolean horizontal) {
        int[] result = new int[source.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n shrinks there: with radius 2, pixel 0
                // averages k = 0..2 (n = 3), while middle pixels average 5 pixels.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
                    int pixel = source[horizontal ? line * width + k : k * width + line];
                    // The unsigned shift keeps an alpha of 128 or more from being sign-extended
                    // into a negative sum.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                // Integer division truncates: channel values 10, 10 and 11 average to 10. Each
                // mean stays within 0..255, so the four channels pack without overlapping.
                result[horizontal ? line * width + i : i * width + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return result;
    }
}
