/*
 * Vertical layout with two frame slots: a base view that is always shown and an expanded view
 * hidden until setExpanded(true). setDepth indents the base slot by nesting level, and an optional
 * thin line can be drawn across the top edge.
 */
package nextapp.atlas.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import nextapp.maui.ui.LayoutUtil;

public class ExpandingView extends LinearLayout {

    private final Paint paint = new Paint();

    private final FrameLayout baseContainer;
    private final FrameLayout expandedContainer;
    private final int sp10;

    private boolean separatorVisible;

    public ExpandingView(final Context context) {
        this(context, null);
    }

    public ExpandingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        sp10 = LayoutUtil.spToPx(context, 10);

        setOrientation(VERTICAL);
        // A layout skips onDraw unless told otherwise; the separator is drawn there.
        setWillNotDraw(false);

        baseContainer = new FrameLayout(context);
        baseContainer.setLayoutParams(LayoutUtil.linear(true, false, 1));
        addView(baseContainer);

        expandedContainer = new FrameLayout(context);
        expandedContainer.setLayoutParams(LayoutUtil.linear(true, false, 1));
        expandedContainer.setVisibility(GONE);
        addView(expandedContainer);

        setDepth(0);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (separatorVisible) {
            // Translucent black, two pixels wide, drawn along y = 0 so it lies on the top edge.
            paint.setColor(0x4f000000);
            paint.setStrokeWidth(2);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

    public void setDepth(final int depth) {
        // The left indent is two sp10 units per level, e.g. depth 2 gives 40 sp; top and bottom
        // get half a unit each at every depth.
        baseContainer.setPadding(sp10 * depth * 2, sp10 / 2, 0, sp10 / 2);
    }

    public void setExpanded(final boolean expanded) {
        // GONE rather than INVISIBLE, so the hidden slot takes no space.
        expandedContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public void setBaseView(final View v) {
        // Each slot holds at most one child; null just empties it.
        baseContainer.removeAllViews();
        if (v != null) {
            baseContainer.addView(v);
        }
    }

    public void setSeparatorVisible(final boolean visible) {
        separatorVisible = visible;
        invalidate();
    }

    public void setExpandedView(final View v) {
        expandedContainer.removeAllViews();
        if (v != null) {
            expandedContainer.addView(v);
        }
    }
}
