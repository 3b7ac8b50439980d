/*
 * Avatar-style view that paints a circle or square in one colour and places either a drawable icon
 * or a single letter over it. The colour is either set directly or, in auto mode, picked from a
 * fixed palette by the letter, so the same letter always gets the same colour. setIcon and
 * setTextFirstLetter clear each other's content, and when both an icon and a letter are present
 * the icon is drawn. onMeasure asks for size pixels plus padding whatever the parent offers.
 */
package nextapp.atlas.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import nextapp.atlas.R;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

public class ItemIcon extends View {

    public static enum Style {
        SQUARE, CIRCLE
    }

    private final Resources res = getResources();
    private int color;
    /**
     * When true, the fill comes from baseColors by firstLetter and color is ignored.
     */
    private boolean autoColor = false;
    /**
     * Zero means no letter: no text is drawn and the auto colour is not applied.
     */
    private char firstLetter = 0;
    private Style style = Style.CIRCLE;
    private int size;
    private Drawable icon;

    /**
     * Thirteen palette entries; the mappings in onDraw scale A–Z and 0–9 onto this range.
     */
    private final int[] baseColors = {
            res.getColor(R.color.md_deep_orange_400),
            res.getColor(R.color.md_red_400),
            res.getColor(R.color.md_pink_400),
            res.getColor(R.color.md_purple_400),
            res.getColor(R.color.md_deep_purple_400),
            res.getColor(R.color.md_indigo_400),
            res.getColor(R.color.md_blue_400),
            res.getColor(R.color.md_light_blue_400),
            res.getColor(R.color.md_cyan_400),
            res.getColor(R.color.md_teal_400),
            res.getColor(R.color.md_green_400),
            res.getColor(R.color.md_light_green_400),
            res.getColor(R.color.md_lime_400)
    };

    /**
     * In dp; truncated to whole dp and converted to pixels on each draw.
     */
    private float textSize = 32;

    private final Paint textPaint;

    private final Paint paint;

    public ItemIcon(final Context context) {
        super(context);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        paint = new Paint();
        paint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typefaces.THIN);

        size = LayoutUtil.dpToPx(context, 48);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int width = getWidth();
        int height = getHeight();
        int dw = width - left - right;
        int dh = height - top - bottom;

        int c = color;
        if (autoColor && firstLetter != 0) {
            if (firstLetter >= 'A' && firstLetter <= 'Z') {
                // Scales letter index 0–25 onto 13 colours at 0.5 per step: e.g. 'M' is index 12,
                // 12 × 0.5 = 6, the blue entry; 'Z' gives 12, the last one.
                float multiplier = (float) baseColors.length / 26;
                c = baseColors[((int) ((firstLetter - 'A') * multiplier)) % baseColors.length];
            } else if (firstLetter >= '0' && firstLetter <= '9') {
                // Digits use 1.3 per step: '7' gives 9.1, truncated to 9, the teal entry; '9'
                // gives 11.
                float multiplier = (float) baseColors.length / 10;
                c = baseColors[((int) ((firstLetter - '0') * multiplier)) % baseColors.length];
            } else {
                // Any other character, including a lowercase letter passed to setFirstLetter,
                // falls back to the first entry.
                c = baseColors[0];
            }
        }

        paint.setColor(c);

        switch (style) {
            case CIRCLE:
                // Centred inside the padding; the radius follows the width inside the padding.
                canvas.drawCircle(left + dw / 2, top + dh / 2, dw / 2, paint);
                break;
            case SQUARE:
                canvas.drawRect(left, top, width - right, height - bottom, paint);
                break;
        }

        if (icon != null) {
            int iw = icon.getIntrinsicWidth();
            int ih = icon.getIntrinsicHeight();
            // The icon is centred in the size square offset by padding, not in the measured
            // drawing area.
            left += (size - iw) / 2;
            top += (size - ih) / 2;
            icon.setBounds(left, top, left + iw, top + ih);
            icon.draw(canvas);
        } else if (firstLetter != 0) {
            String s = String.valueOf(firstLetter);
            int textSizePx = LayoutUtil.dpToPx(getContext(), (int) textSize);
            textPaint.setTextSize(textSizePx);
            float textWidth = textPaint.measureText(s);
            // The letter is centred horizontally, and its baseline sits 0.85 of the text height
            // below the centred text box's top; e.g. dh 96 and 64 px text give top + 16 + 54.4.
            canvas.drawText(s, left + (dw - textWidth) / 2, top + (dh - textSizePx) / 2 + textSizePx * .85f, textPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int w = getPaddingLeft() + getPaddingRight();
        int h = getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(size + w, size + h);
    }

    public void setAutoColor(final boolean enabled) {
        if (enabled) {
            // Enabling auto mode also resets color to transparent, so turning it off again leaves
            // an empty fill until setColor.
            color = Color.TRANSPARENT;
        }
        autoColor = enabled;
        invalidate();
    }

    public void setColor(final int newColor) {
        // An explicit colour switches auto mode off.
        autoColor = false;
        color = newColor;
        invalidate();
    }

    public void setIcon(final int iconId) {
        setIcon(iconId == 0 ? null : getResources().getDrawable(iconId));
    }

    public void setIcon(final Drawable d) {
        this.firstLetter = 0;
        this.icon = d;
        invalidate();
    }

    public void setShadowSize(final float s) {
        // Blur radius s, offset down by s/2, in half-transparent black; it affects only the
        // letter, and no redraw is requested.
        textPaint.setShadowLayer(s, 0, s / 2, Color.argb(127, 0, 0, 0));
    }

    /**
     * Does not clear the icon, which is drawn in preference to the letter.
     */
    public void setFirstLetter(final char c) {
        firstLetter = c;
        invalidate();
    }

    /**
     * Takes the first letter or digit in the text, upper-cased, e.g. "  42 apples" gives '4'; if
     * none is found, no letter is shown.
     */
    public void setTextFirstLetter(final CharSequence text) {
        this.icon = null;
        firstLetter = 0;
        if (text != null) {
            int length = text.length();
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                if (Character.isLetterOrDigit(ch)) {
                    firstLetter = Character.toUpperCase(ch);
                    break;
                }
            }
        }

        invalidate();
    }
}
