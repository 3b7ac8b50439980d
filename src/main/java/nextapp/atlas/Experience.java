/*
 * Three site view levels, each with a numeric id that forId maps back, a string resource for its
 * label, and flags that turn images and JavaScript on or off.
 */
package nextapp.atlas;

import android.content.Context;

public enum Experience {
    /**
     * HiFi, images and JavaScript enabled.
     */
    HIFI(1, R.string.site_view_experience_hifi, true, true),

    /**
     * LoFi, images enabled, JavaScript disabled.
     */
    LOFI(2, R.string.site_view_experience_lofi, true, false),

    /** 
     * Minimum, images and JavaScript disabled.
     */
    MINIMUM(3, R.string.site_view_experience_minimum, false, false);

    public static final Experience DEFAULT = HIFI;

    public final int id;
    public final boolean images;
    public final boolean javascript;
    public final int resId;

    /**
     * Linear scan of values(); an unknown id returns null, e.g. forId(4) gives null, so callers
     * must handle it.
     */
    public static final Experience forId(final int id) {
        for (final Experience experience : values()) {
            if (experience.id == id) return experience;
        }

        return null;
    }

    Experience(
            final int id, final int resId,
            final boolean images,
            final boolean javascript) {

        this.id = id;
        this.images = images;
        this.javascript = javascript;
        this.resId = resId;
    }
    
    /**
     * Localized label read from resId; separate from the enum's own toString().
     */
    public String toString(Context context) {
        return context.getString(resId);
    }
}
