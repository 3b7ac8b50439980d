package nextapp.maui.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

/**
 * Displays one or two entries, the second being optional "softer" text,
 * using light stylings.
 */
public class Heading extends LinearLayout {
    
    /**
     * Text sizes are in sp, the unit TextView.setTextSize(float) uses: 20 and 12 for DEFAULT, 16
     * and 10 for SUB.
     */
    public enum Type {
        DEFAULT(20, 12), SUB(16, 10);
        
        private final float primarySize;
        private final float trailingSize;
        
        private Type(float primarySize, float trailingSize) {
            this.primarySize = primarySize;
            this.trailingSize = trailingSize;
        }
    }

    /**
     * ANDing a color with this mask keeps its RGB and replaces its alpha. For example, Color.WHITE
     * becomes 0xafffffff when LIGHT_SUPPORT is true and 0x5fffffff otherwise.
     */
    private static final int COLOR_MASK = Typefaces.LIGHT_SUPPORT ? 0xafffffff : 0x5fffffff;

    private final TextView primaryTextView;
    private TextView trailingTextView;

    private boolean backgroundLight = false;
    private Type type = Type.DEFAULT;

    /**
     * Creates a new Heading.
     *
     * @param context The context.
     */
    public Heading(Context context) {
        this(context, null);
    }
    
    /**
     * Creates a new Heading within an XML layout hierarchy.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            The attribute set within the XML layout.
     */
    public Heading(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The type field is already DEFAULT here. No color is applied yet, so the text keeps the
        // TextView default until setBackgroundLight() or createTrailingText() runs.
        primaryTextView = new TextView(context);
        primaryTextView.setTextSize(type.primarySize);
        primaryTextView.setTypeface(Typefaces.LIGHT);
        addView(primaryTextView);
    }

    private void applyColors() {
        primaryTextView.setTextColor((backgroundLight ? Color.BLACK : Color.WHITE) & COLOR_MASK);
        if (trailingTextView != null) {
            trailingTextView.setTextColor((backgroundLight ? Color.BLACK : Color.WHITE) & COLOR_MASK);
        }
    }
    
    /**
     * The trailing view is created on the first setTrailingText() call and is never removed. Null
     * or empty text leaves an empty view that still has its 10sp left margin.
     */
    private void createTrailingText() {
        if (trailingTextView == null) {
            trailingTextView = new TextView(getContext());
            int padding = LayoutUtil.spToPx(getContext(), 10);
            // This uses the current type, so a trailing view created after setType() gets the
            // matching size.
            trailingTextView.setTextSize(type.trailingSize);
            trailingTextView.setLayoutParams(LayoutUtil.linearWithMargins(false, padding, 0, 0, 0));
            trailingTextView.setTypeface(Typefaces.LIGHT);
            addView(trailingTextView);
            // Colors are applied so the new view matches the current background setting.
            applyColors();
        }
    }
    
    /**
     * Sets the text colors to be compatible with a light or dark color background.
     * 
     * @param backgroundLight The light status of the background that this heading will
     * be displayed on.
     */
    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
        applyColors();
    }
    
    /**
     * Sets the primary display text.
     * 
     * @param text the primary display text.
     */
    public void setText(CharSequence text) {
        primaryTextView.setText(text);
    }
    
    /**
     * Sets the primary display text.
     * 
     * @param textId the resource id of the primary display text.
     */
    public void setText(int textId) {
        primaryTextView.setText(textId);
    }
    
    /**
     * Sets the trailing/supportive display text.
     * 
     * @param text The trailing/supportive display text.
     * Specify empty string or null to show no trailing text.
     */
    public void setTrailingText(CharSequence text) {
        createTrailingText();
        trailingTextView.setText(text);
    }
    
    /**
     * Sets the trailing/supportive display text.
     * 
     * @param textId The trailing/supportive display text.
     * Specify 0 to show no trailing text.
     */
    public void setTrailingText(int textId) {
        createTrailingText();
        // A textId of 0 becomes null text instead of a resource lookup, since getString(0) would
        // throw.
        trailingTextView.setText(textId == 0 ? null : getResources().getString(textId));
    }
    
    /**
     * Sets the heading type, which controls text size.
     * 
     * @param type The Type.
     */
    public void setType(Type type) {
        // The type is stored so that a trailing view created later also uses it.
        this.type = type;
        primaryTextView.setTextSize(type.primarySize);
        if (trailingTextView != null) {
            trailingTextView.setTextSize(type.trailingSize);
        }
    }
}
