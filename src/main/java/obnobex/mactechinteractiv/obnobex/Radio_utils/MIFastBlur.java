/*
 * Blurs a bitmap in place, or in a mutable ARGB_8888 copy. doBlur reads all pixels into an int
 * array, runs pass across rows into a second array and back down columns, then writes the pixels
 * out. pass keeps four channel sums over a sliding window of 2r+1 pixels, add updates those sums,
 * and clamp repeats the edge pixels past either end.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;

/**
 * Box blur: a horizontal then a vertical running-average pass over each channel, edges clamped.
 */
public class MIFastBlur {

    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // When reusing, sentBitmap must be mutable, or setPixels fails.
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Capping at the longer side bounds the window, and a radius of 0 or less returns the
        // bitmap untouched.
        radius = Math.min(radius, Math.max(w, h));
        if (radius < 1) {
            return bitmap;
        }
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        pass(pix, tmp, w, h, 1, w, radius);
        pass(tmp, pix, h, w, w, 1, radius);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // Blurs `lines` lines of `len` pixels; pixel i of line l is at l * lineStep + i * step.
    private static void pass(int[] in, int[] out, int len, int lines, int step, int lineStep, int r) {
        // Example with r = 1, div = 3 and one channel of 30, 60, 90: the first window sums clamped
        // indices 0, 0, 1 to 120, giving 40. Adding index 2 and dropping index 0 gives 180, so 60.
        // Adding clamped index 2 and dropping index 1 gives 210, so 70.
        int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            int[] s = new int[4];
            for (int k = -r; k <= r; k++) {
                add(s, in[base + clamp(k, len) * step], 1);
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = s[0] / div << 24 | s[1] / div << 16 | s[2] / div << 8 | s[3] / div;
                // The window for i spans i-r..i+r, so adding i+r+1 and removing i-r prepares the
                // window for i+1.
                add(s, in[base + clamp(i + r + 1, len) * step], 1);
                add(s, in[base + clamp(i - r, len) * step], -1);
            }
        }
    }

    private static int clamp(int i, int len) {
        return Math.max(0, Math.min(len - 1, i));
    }

    private static void add(int[] s, int color, int sign) {
        for (int c = 0; c < 4; c++) {
            // c = 0 takes the top byte (alpha), then red, green and blue, matching the shifts on
            // output.
            s[c] += sign * (color >>> (24 - 8 * c) & 0xff);
        }
    }
}
