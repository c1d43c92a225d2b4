/*
 * Derives darker shades and a blended status-bar color from packed ARGB ints using Android's Color
 * helpers. The darken variants convert to HSV and scale only the value channel by a fixed factor,
 * and genStatusBarColor blends two colors channel by channel with mix before applying two of those
 * darkening steps.
 */
package com.mivavan.smsplus.style;

import android.graphics.Color;

public class ColorUtil {
    public static int AB_BG_PHOTO_COLOR = 0x80ffffff;
    public static int AB_BG_PHOTO_COLOR_FILL_COLOR = 0x66000000;

    /**
     * Hue and saturation stay the same while value drops to 80 percent; HSVToColor without an
     * alpha argument returns an opaque color, so any input alpha is not kept.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        color = Color.HSVToColor(hsv);
        return color;
    }

    public static int darkenMore(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.5f;
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * The darkest shade, for night mode: the value at 30 percent.
     */
    public static int darkenMore2(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.3f;
        color = Color.HSVToColor(hsv);
        return color;
    }

    public static int genStatusBarColor(int originColor, int color) {
        int alpha = Color.alpha(color);
        int newColor = Color.argb(
                (Color.alpha(originColor) + alpha) / 2,
                mix(Color.red(color), Color.red(originColor), alpha),
                mix(Color.green(color), Color.green(originColor), alpha),
                mix(Color.blue(color), Color.blue(originColor), alpha));
        // Applied one after the other, the two steps leave the value at 0.8 × 0.5 = 40 percent of
        // the blend's value.
        newColor = darken(newColor);
        newColor = darkenMore(newColor);
        return newColor;
    }

    /**
     * Alpha-weighted blend of one channel: s=200, d=100, alpha=128 gives (25600 + 12700) / 255 =
     * 150, with integer division truncating.
     */
    public static int mix(int s, int d, int alpha) {
        return (s * alpha + (255 - alpha) * d) / 255;
    }

}
