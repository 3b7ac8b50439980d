package nextapp.atlas.ui.util;

/**
 * Color arithmetic on packed ARGB values.
 */
public class ColorUtils {

    private static int mixChannel(int color1, int color2, int shift, float amount) {
        int c1 = (color1 >>> shift) & 0xff;
        int c2 = (color2 >>> shift) & 0xff;
        return Math.round(c1 + (c2 - c1) * amount) << shift;
    }

    /**
     * Blends color2 into color1: an amount of 0 gives color1 and 1 gives color2. When mixAlpha is
     * false the result keeps the alpha of color1.
     */
    public static int mix(int color1, int color2, float amount, boolean mixAlpha) {
        int alpha = mixAlpha ? mixChannel(color1, color2, 24, amount) : color1 & 0xff000000;
        return alpha
                | mixChannel(color1, color2, 16, amount)
                | mixChannel(color1, color2, 8, amount)
                | mixChannel(color1, color2, 0, amount);
    }
}
