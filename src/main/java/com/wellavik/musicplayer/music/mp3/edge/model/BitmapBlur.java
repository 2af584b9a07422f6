/*
 * Produces a blurred, downscaled copy of a bitmap. The source is scaled by `scale` (never below
 * 1×1) into a mutable ARGB_8888 copy. boxBlur then runs twice, first along rows and then along
 * columns, ping-ponging between two pixel arrays.
 */
package com.wellavik.musicplayer.music.mp3.edge.model;

import android.graphics.Bitmap;

/**
 * Scales the bitmap down by scale, then box-blurs it with the given radius.
 */
public class BitmapBlur {

    public static Bitmap blur(Bitmap src, float scale, int radius) {
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        // The copy is mutable, which setPixels needs.
        Bitmap bitmap = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Horizontal pass: h lines of w pixels, each line starting w apart, with neighbours 1
        // apart. The result lands in tmp.
        boxBlur(pixels, tmp, h, w, w, 1, radius);
        // Vertical pass: w columns of h pixels, each starting 1 apart, with neighbours w apart.
        // The result goes back into pixels.
        boxBlur(tmp, pixels, w, h, 1, w, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // Averages each pixel with its neighbours within radius along lines of length len.
    private static void boxBlur(int[] in, int[] out, int lines, int len, int lineStep, int step, int radius) {
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the line ends and n counts only real pixels. With
                // radius 1, pixel 0 averages pixels 0 and 1 (n = 2).
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    // The unsigned shift keeps alpha from sign-extending into a negative sum.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Integer division truncates each channel average.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
