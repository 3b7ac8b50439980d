package nextapp.atlas.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded rectangle outline in one color. It reports padding, so the content of a view using it
 * as background stays clear of the border.
 */
public class RoundRectBorderDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float strokeWidth;
    private final float cornerRadius;
    private final int padding;

    public RoundRectBorderDrawable(Context context, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 2 * density;
        cornerRadius = 5 * density;
        padding = (int) (10 * density);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is centred on the rectangle, so it is inset by half its width to lie fully
        // inside the bounds.
        rect.set(getBounds());
        rect.inset(strokeWidth / 2, strokeWidth / 2);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(this.padding, this.padding, this.padding, this.padding);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
