/*
 * A single-line badge with white text that shows a state in a color. When active it draws an
 * underline background in the color, and when inactive it fills with a faded version of the color.
 * setColor only stores the colors, so setActive must be called afterwards to repaint.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;
import nextapp.maui.ui.widget.UnderlineBackgroundDrawable;

public class StateView extends TextView {
    /**
     * The masks keep the RGB and lower the alpha. For example, 0xFF3F51B5 & 0x1fffffff gives
     * 0x1F3F51B5, about 12% opacity on dark backgrounds, while the light mask gives 0x6F, about
     * 44%.
     */
    private final static int DARK_INACTIVE_COLOR_MASK = 0x1fffffff;
    private final static int LIGHT_INACTIVE_COLOR_MASK = 0x6fffffff;
    private final int dp10;
    private boolean active = false;
    private int color;
    private boolean backgroundLight;
    private int highlightColor = 0;

    public StateView(Context context) {
        super(context);

        dp10 = LayoutUtil.dpToPx(context, 10);

        setTextColor(0xffffffff);
        setTextSize(20);
        setTypeface(Typefaces.LIGHT);
        setSingleLine();
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(dp10 / 2, dp10 / 5, dp10 / 2, dp10 / 5);

    }

    public StateView(Context context, int textResource, int color, boolean backgroundLight) {
        this(context, textResource, color, 0, backgroundLight);
    }

    public StateView(Context context, int textResource, int color, int highlightColor, boolean backgroundLight) {
        this(context);
        this.color = color;
        this.highlightColor = highlightColor;
        this.backgroundLight = backgroundLight;

        setText(textResource);
        // Resource-based badges start inactive, with the faded fill.
        setActive(false);

        setWillNotDraw(false);
    }

    public boolean isActive() {
        return active;
    }

    public void setColor(int color, int highlightColor) {
        this.color = color;
        this.highlightColor = highlightColor;
    }

    public void setTextLarge(boolean textLarge) {
        // Switches between 20sp, the constructor default, and 12sp.
        setTextSize(textLarge ? 20 : 12);
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            setBackgroundDrawable(new UnderlineBackgroundDrawable(dp10 / 2, color, highlightColor));
        } else {
            setBackgroundColor(color & (backgroundLight ? LIGHT_INACTIVE_COLOR_MASK : DARK_INACTIVE_COLOR_MASK));
        }
    }
}
