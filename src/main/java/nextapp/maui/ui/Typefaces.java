/*
 * Picks one Typeface at class load for each of three styles, light, condensed and thin, according
 * to the SDK level, with a matching flag that tells whether the named family was used or a
 * fallback. It also builds small-caps text: every character that is not uppercase is uppercased,
 * and each run of such characters is shrunk with a RelativeSizeSpan.
 */
package nextapp.maui.ui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import nextapp.maui.AndroidEnvironment;

public class Typefaces {

    /**
     * Each SUPPORT flag is true only when the matching named family was created; false means the
     * field holds a fallback face.
     */
    public static boolean LIGHT_SUPPORT;
    public static Typeface LIGHT;
    public static boolean CONDENSED_SUPPORT;
    public static Typeface CONDENSED;
    public static boolean THIN_SUPPORT;
    public static Typeface THIN;

    static {
        if (AndroidEnvironment.SDK >= 16) {
            LIGHT_SUPPORT = true;
            LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
        } else {
            LIGHT_SUPPORT = false;
            LIGHT = Typeface.SANS_SERIF;
        }

        if (AndroidEnvironment.SDK >= 16) {
            CONDENSED_SUPPORT = true;
            CONDENSED = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        } else {
            CONDENSED_SUPPORT = false;
            CONDENSED = Typeface.SANS_SERIF;
        }

        // Thin falls back to the light family on SDK 16 and to plain sans serif below that;
        // THIN_SUPPORT is false in both cases.
        if (AndroidEnvironment.SDK >= 17) {
            THIN_SUPPORT = true;
            THIN = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        } else if (AndroidEnvironment.SDK >= 16) {
            THIN_SUPPORT = false;
            THIN = Typeface.create("sans-serif-light", Typeface.NORMAL);
        } else {
            THIN_SUPPORT = false;
            THIN = Typeface.SANS_SERIF;
        }
    }

    /**
     * Convert the supplied CharSequence into a version utilizing small capitals scaled at 85% of
     * the lowercase character size.
     *
     * @param text The text.
     * @return The converted text.
     */
    public static SpannableString smallCaps(CharSequence text) {
        // Uses a scale of 0.85 for the shrunk characters.
        return smallCaps(text, 0.85f);
    }

    /**
     * Convert the supplied CharSequence into a version utilizing small capitals scaled at the
     * specified percentage of the lowercase character size.
     *
     * @param text The text.
     * @param lowerCaseScale The percentage (0.85 = 85%) of lowercase character size.
     * @return The converted text.
     */
    public static SpannableString smallCaps(CharSequence text, float lowerCaseScale) {
        // Null input gives null and empty input gives an empty SpannableString. For example,
        // "Hello World" becomes "HELLO WORLD" with spans over [1,6) and [7,11); the space counts
        // as non-uppercase, so it joins the first run.
        SpannableString ret;

        if (text == null) {
            ret = null;
        } else if (text.length() == 0) {
            ret = new SpannableString(text);
        } else {
            char[] original = String.valueOf(text).toCharArray();
            char[] caps = new char[original.length];
            // Sized to the text length, which is always enough, since the number of runs cannot
            // exceed the number of characters.
            int[] blockStart = new int[original.length];
            int[] blockEnd = new int[original.length];

            System.arraycopy(original, 0, caps, 0, original.length);

            boolean inBlock = false;
            int iBlock = 0;
            boolean hasUpperCase = false;

            // An uppercase character closes any open run; any other character is uppercased and
            // opens a run if none is open.
            for (int i = 0; i < caps.length; i++) {
                boolean ucase = Character.isUpperCase(caps[i]);
                if (ucase) {
                    hasUpperCase = true;

                    if (inBlock) {
                        blockEnd[iBlock] = i;
                        inBlock = false;
                        ++iBlock;
                    }
                } else {
                    caps[i] = Character.toUpperCase(original[i]);

                    if (!inBlock) {
                        blockStart[iBlock] = i;
                        inBlock = true;
                    }
                }
            }
            // A run still open at the end closes at the original length, so a span never covers
            // the appended ZWNJ.
            if (inBlock) {
                blockEnd[iBlock] = original.length;
            }

            if (hasUpperCase) {
                ret = new SpannableString(String.valueOf(caps));
            } else {

                // If there are no uppercase chars, append a ZWNJ (0x200c).

                ret = new SpannableString(String.valueOf(caps) + "\u200c");
            }
            // Visits slots up to iBlock inclusive; an unused slot keeps blockEnd 0 and is skipped,
            // while a real run always ends after position 0.
            for (int i = 0; i <= iBlock; i++) {
                if (blockEnd[i] != 0) {
                    ret.setSpan(new RelativeSizeSpan(lowerCaseScale), blockStart[i], blockEnd[i], Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
        return ret;
    }
}
