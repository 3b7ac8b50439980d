/*
 * Draws a filled rectangle over a horizontal pixel range, spanning the view's full height, and
 * fills its parent frame. setHighlightBounds stores the range in start-to-end order and redraws.
 * clearHighlightBounds sets both ends to -1, which onDraw treats as nothing to draw. The color
 * lives in the drawable's paint, so setHighlightColor takes effect at the next draw.
 */
package nextapp.maui.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.widget.FrameLayout;

public class SelectionHighlight extends View {

    public static final int DEFAULT_HIGHLIGHT = 0xaf2f2fff;

    private ShapeDrawable highlight;
    private int highlightStart = -1, highlightEnd = -1;

    public SelectionHighlight(Context context) {
        super(context);
        this.highlight = new ShapeDrawable(new RectShape());
        this.highlight.getPaint().setColor(DEFAULT_HIGHLIGHT);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlightStart == -1 || highlightEnd == -1) {
            return;
        }
        int height = getHeight();
        highlight.setBounds(highlightStart, 0, highlightEnd, height);
        highlight.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Keeps the offered size under EXACTLY or AT_MOST. Under any other mode it falls back to 1
        // pixel, so an unspecified width measures as 1.
        int measuredWidth = MeasureSpec.getSize(widthSpec), measuredHeight = MeasureSpec.getSize(heightSpec);
        int measuredWidthMode = MeasureSpec.getMode(widthSpec), measuredHeightMode = MeasureSpec.getMode(heightSpec);

        if (measuredWidthMode != MeasureSpec.EXACTLY && measuredWidthMode != MeasureSpec.AT_MOST) {
            measuredWidth = 1;
        }
        if (measuredHeightMode != MeasureSpec.EXACTLY && measuredHeightMode != MeasureSpec.AT_MOST) {
            measuredHeight = 1;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void clearHighlightBounds() {
        highlightStart = -1;
        highlightEnd = -1;
        invalidate();
    }

    public int getHighlightColor() {
        return highlight.getPaint().getColor();
    }

    /**
     * Sets the color of the selection area highlight.
     * 
     * @param color
     *            The selection highlight color.
     */
    public void setHighlightColor(int color) {
        highlight.getPaint().setColor(color);
    }

    /**
     * Reversed input is swapped, so (80, 20) is stored as start 20 and end 80. This keeps the
     * drawable's left edge at or below its right edge.
     */
    public void setHighlightBounds(int start, int end) {
        if (start > end) {
            highlightStart = end;
            highlightEnd = start;
        } else {
            highlightStart = start;
            highlightEnd = end;
        }
        invalidate();
    }
}
