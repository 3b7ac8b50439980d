package nextapp.maui.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a color and draws an underline of a highlight color along the bottom
 * edge. A highlight color of 0 draws no underline.
 */
public class UnderlineBackgroundDrawable extends Drawable {

    private final int underlineHeight;
    private final int color;
    private final int highlightColor;
    private final Paint paint = new Paint();
    private int alpha = 0xff;

    public UnderlineBackgroundDrawable(int underlineHeight, int color, int highlightColor) {
        this.underlineHeight = underlineHeight;
        this.color = color;
        this.highlightColor = highlightColor;
    }

    /**
     * Applies the drawable's alpha on top of the color's own alpha.
     */
    private int applyAlpha(int argb) {
        int a = (argb >>> 24) * alpha / 0xff;
        return (a << 24) | (argb & 0x00ffffff);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        paint.setColor(applyAlpha(color));
        canvas.drawRect(bounds, paint);

        if (highlightColor != 0) {
            paint.setColor(applyAlpha(highlightColor));
            canvas.drawRect(bounds.left, bounds.bottom - underlineHeight, bounds.right, bounds.bottom, paint);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
