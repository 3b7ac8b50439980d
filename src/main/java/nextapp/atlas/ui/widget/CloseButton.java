/*
 * Round button view that draws either a drawable icon or a text label in a square of size pixels,
 * with room left around it for a material shadow. onMeasure converts the shadow's margins from dp
 * to pixels and stores them, and onDraw offsets its drawing by those stored values, so the offsets
 * change only when the view is measured again. The filled circle appears only while pressed with a
 * non-zero pressed colour. The shadow paints are configured both in setShadow and on each change
 * of pressed state.
 */
package nextapp.atlas.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import nextapp.maui.ui.LayoutUtil;

public class CloseButton extends View {

    /**
     * Edge length in pixels of the square that holds the circle and icon; 50 dp by default.
     */
    private int size;
    private String text;
    private Drawable icon;
    /**
     * Zero means no circle is drawn, even while pressed.
     */
    private int pressedColor = 0;
    private MaterialShadow shadow;
    /**
     * Shadow margins in pixels, written by onMeasure; all zero when there is no shadow.
     */
    private int shadowSizeBottom;
    private int shadowSizeSide;
    private int shadowSizeTop;

    private final Resources res = getResources();

    /**
     * In dp; truncated to whole dp and converted to pixels on each draw.
     */
    private float textSize = 15;

    private final Paint textPaint = new Paint();

    private Paint topShadowPaint = new Paint();

    private final Paint paint;

    public CloseButton(final Context context) {
        super(context);

        topShadowPaint.setAntiAlias(true);
        topShadowPaint.setColor(Color.TRANSPARENT);

        paint = new Paint();
        paint.setAntiAlias(true);

        size = LayoutUtil.dpToPx(context, 50);

        // Software layer rendering for the paint shadow layers.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Right and bottom are insets, not coordinates; e.g. padding 4 and a side shadow of 6 give
        // an inset of 10 on each side.
        int drawLeft = getPaddingLeft() + shadowSizeSide;
        int drawTop = getPaddingTop() + shadowSizeTop;
        int drawRight = getPaddingRight() + shadowSizeSide;
        int drawBottom = getPaddingBottom() + shadowSizeBottom;

        int dw = width - drawLeft - drawRight;
        int dh = height - drawTop - drawBottom;

        boolean pressed = isPressed();

        // The top-shadow paint is drawn first, with the same centre and radius, so it lies under
        // the filled circle.
        if (pressedColor != 0 && pressed) {
            paint.setColor(pressedColor);
            canvas.drawCircle(size / 2 + drawLeft, size / 2 + drawTop, size / 2, topShadowPaint);
            canvas.drawCircle(size / 2 + drawLeft, size / 2 + drawTop, size / 2, paint);
        }

        if (icon != null) {
            int iw = icon.getIntrinsicWidth();
            int ih = icon.getIntrinsicHeight();
            // Centres the icon in the size square rather than the measured area; e.g. size 150 and
            // a 72 px icon shift it 39 px right and down.
            drawLeft += (size - iw) / 2;
            drawTop += (size - ih) / 2;
            icon.setBounds(drawLeft, drawTop, drawLeft + iw, drawTop + ih);
            icon.draw(canvas);
        } else if (text != null) {
            int textSizePx = LayoutUtil.dpToPx(getContext(), (int) textSize);
            textPaint.setTextSize(textSizePx);
            float textWidth = textPaint.measureText(text);
            // The text box is centred vertically and the baseline is placed 0.85 of the text
            // height below its top; e.g. dh 150 and 45 px text give drawTop + 52 + 38.25.
            canvas.drawText(text, drawLeft + (dw - textWidth) / 2, drawTop + (dh - textSizePx) / 2 + textSizePx * .85f, textPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (shadow == null) {
            shadowSizeBottom = shadowSizeTop = shadowSizeSide = 0;
        } else {
            int unit = TypedValue.COMPLEX_UNIT_DIP;
            DisplayMetrics dm = res.getDisplayMetrics();

            shadowSizeTop = (int) TypedValue.applyDimension(unit, shadow.getShadowTopMargin(), dm);
            shadowSizeBottom = (int) TypedValue.applyDimension(unit, shadow.getShadowBottomMargin(), dm);
            shadowSizeSide = (int) TypedValue.applyDimension(unit, shadow.getShadowSideMargin(), dm);
        }

        int w = getPaddingLeft() + getPaddingRight();
        int h = getPaddingTop() + getPaddingBottom();
        // The side shadow is added on both sides, but the top and bottom margins only once each;
        // padding comes on top of both.
        setMeasuredDimension(size + w + 2 * shadowSizeSide, size + h + shadowSizeTop + shadowSizeBottom);
    }

    public void setPressedColor(final int color) {
        pressedColor = color;
        invalidate();
    }

    public void setIcon(final int iconId) {
        // A zero resource id clears the icon and the text.
        setIcon(iconId == 0 ? null : getResources().getDrawable(iconId));
    }

    /**
     * Icon and text are exclusive: setting one clears the other.
     */
    public void setIcon(final Drawable d) {
        this.text = null;
        this.icon = d;
        invalidate();
    }

    @Override
    public void setPressed(final boolean pressed) {
        super.setPressed(pressed);
        // Both shadow paints are reconfigured for the new pressed state before redrawing.
        MaterialShadow.configurePaintTopShadow(shadow, topShadowPaint, pressed);
        MaterialShadow.configurePaintBottomShadow(shadow, paint, pressed);
        invalidate();
    }

    public void setText(final int resId) {
        setText(resId == 0 ? null : getResources().getString(resId));
    }

    public void setText(final String text) {
        this.icon = null;
        this.text = text;
        invalidate();
    }

    public void setTextColor(final int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(final float s) {
        textSize = s;
        invalidate();
    }

    public void setTypeface(final Typeface t) {
        // No invalidate here, so the new typeface appears at the next redraw.
        textPaint.setTypeface(t);
    }

    public void setShadow(final MaterialShadow s) {
        shadow = s;
        MaterialShadow.configurePaintTopShadow(shadow, topShadowPaint);
        MaterialShadow.configurePaintBottomShadow(shadow, paint);
        invalidate();
    }

    public void setSize(final int newSize) {
        size = newSize;
        // Size changes the measured dimensions, so a layout pass is requested rather than just a
        // redraw.
        requestLayout();
    }
}
