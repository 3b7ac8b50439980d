package nextapp.atlas.ui.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds color filters which adjust brightness, contrast, saturation and hue.
 */
public class ColorFilterGenerator {

    // Luminance weights used to keep brightness when rotating hue.
    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    private static float clamp(float value, float limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /**
     * Returns a filter applying, in this order, a hue rotation, a saturation change, a contrast
     * change and a brightness change. Brightness, contrast and saturation range from -100 to 100
     * and hue from -180 to 180 degrees; 0 leaves that property unchanged.
     */
    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, clamp(hue, 180));
        adjustSaturation(cm, clamp(saturation, 100));
        adjustContrast(cm, clamp(contrast, 100));
        adjustBrightness(cm, clamp(brightness, 100));
        return new ColorMatrixColorFilter(cm);
    }

    private static void adjustBrightness(ColorMatrix cm, float value) {
        if (value == 0) {
            return;
        }
        float offset = value * 255 / 100;
        cm.postConcat(new ColorMatrix(new float[] {
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0 }));
    }

    private static void adjustContrast(ColorMatrix cm, float value) {
        if (value == 0) {
            return;
        }
        // Scales each channel about the middle value 128.
        float scale = (value + 100) / 100;
        float offset = 128 * (1 - scale);
        cm.postConcat(new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0 }));
    }

    private static void adjustSaturation(ColorMatrix cm, float value) {
        if (value == 0) {
            return;
        }
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(1 + value / 100);
        cm.postConcat(saturationMatrix);
    }

    private static void adjustHue(ColorMatrix cm, float degrees) {
        if (degrees == 0) {
            return;
        }
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        cm.postConcat(new ColorMatrix(new float[] {
                LUM_R + cos * (1 - LUM_R) + sin * -LUM_R,
                LUM_G + cos * -LUM_G + sin * -LUM_G,
                LUM_B + cos * -LUM_B + sin * (1 - LUM_B),
                0, 0,
                LUM_R + cos * -LUM_R + sin * 0.143f,
                LUM_G + cos * (1 - LUM_G) + sin * 0.140f,
                LUM_B + cos * -LUM_B + sin * -0.283f,
                0, 0,
                LUM_R + cos * -LUM_R + sin * -(1 - LUM_R),
                LUM_G + cos * -LUM_G + sin * LUM_G,
                LUM_B + cos * (1 - LUM_B) + sin * LUM_B,
                0, 0,
                0, 0, 0, 1, 0 }));
    }
}
