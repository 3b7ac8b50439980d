package nextapp.atlas.ui.util;

import android.content.Context;
import android.util.TypedValue;

import nextapp.atlas.R;
import nextapp.maui.ui.SystemTranslucency;

/**
 * Sizes of screen decorations.
 */
public class ScreenUtil {

    /**
     * Height in pixels of the theme's action bar (?attr/actionBarSize), or 0 when the theme does
     * not define it.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Height in pixels of the status bar, or 0 when the platform does not say.
     */
    public static int getStatusBarHeight(Context context) {
        return SystemTranslucency.getStatusBarHeight(context.getResources());
    }
}
