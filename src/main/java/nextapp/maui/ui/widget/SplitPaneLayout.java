package nextapp.maui.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Lays out up to two children. A single child fills the layout. Two children are placed side by
 * side (orientation 0, horizontal) or one above the other (orientation 1, vertical), separated by
 * a splitter which the user can drag. Only the first two children are shown.
 */
public class SplitPaneLayout extends ViewGroup {

    private int orientation = 0;
    private int splitterSize;
    private float splitterPositionPercent = 0.5f;
    private Drawable splitterDrawable;
    private Drawable splitterDraggingDrawable;
    private boolean dragging = false;

    public SplitPaneLayout(Context context) {
        this(context, null);
    }

    public SplitPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        splitterSize = (int) (10 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Length of the layout along the split axis, for the given width and height.
     */
    private int getAxisSize(int width, int height) {
        return orientation == 0 ? width : height;
    }

    /**
     * Splitter centre for a given axis length.
     */
    private int getSplitterPosition(int axisSize) {
        return (int) (axisSize * splitterPositionPercent);
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * The centre of the splitter, in pixels from the left (horizontal) or top (vertical) edge.
     */
    public int getSplitterPosition() {
        return getSplitterPosition(getAxisSize(getWidth(), getHeight()));
    }

    public int getSplitterSize() {
        return splitterSize;
    }

    /**
     * Whether a touch at x, y lies on the splitter. There is no splitter unless two children are
     * present.
     */
    private boolean isOnSplitter(float x, float y) {
        if (getChildCount() < 2) {
            return false;
        }
        int start = getSplitterPosition() - splitterSize / 2;
        float axisPosition = orientation == 0 ? x : y;
        return axisPosition >= start && axisPosition < start + splitterSize;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (getChildCount() < 2) {
            return;
        }

        Drawable drawable = dragging && splitterDraggingDrawable != null ? splitterDraggingDrawable : splitterDrawable;
        if (drawable != null) {
            int start = getSplitterPosition() - splitterSize / 2;
            if (orientation == 0) {
                drawable.setBounds(start, 0, start + splitterSize, getHeight());
            } else {
                drawable.setBounds(0, start, getWidth(), start + splitterSize);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A touch starting on the splitter is taken from the children, so the splitter can be
        // dragged over any content.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && isOnSplitter(e.getX(), e.getY())) {
            startDrag();
            return true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!dragging && isOnSplitter(e.getX(), e.getY())) {
                startDrag();
            }
            return dragging;
        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                onSplitterMove(moveSplitter(e), true);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                int position = moveSplitter(e);
                dragging = false;
                invalidate();
                onSplitterMove(position, false);
                return true;
            }
            break;
        }
        return super.onTouchEvent(e);
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    /**
     * Moves the splitter to the event position, kept within the layout, and returns that position.
     */
    private int moveSplitter(MotionEvent e) {
        int axisSize = getAxisSize(getWidth(), getHeight());
        int position = (int) (orientation == 0 ? e.getX() : e.getY());
        position = Math.max(0, Math.min(axisSize, position));
        if (axisSize > 0) {
            splitterPositionPercent = (float) position / axisSize;
        }
        requestLayout();
        invalidate();
        return position;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int childCount = getChildCount();

        if (childCount == 1) {
            getChildAt(0).layout(0, 0, width, height);
        } else if (childCount > 1) {
            int start = getSplitterPosition(getAxisSize(width, height)) - splitterSize / 2;
            int end = start + splitterSize;
            if (orientation == 0) {
                getChildAt(0).layout(0, 0, Math.max(0, start), height);
                getChildAt(1).layout(Math.min(width, end), 0, width, height);
            } else {
                getChildAt(0).layout(0, 0, width, Math.max(0, start));
                getChildAt(1).layout(0, Math.min(height, end), width, height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childCount = getChildCount();
        if (childCount == 1) {
            measureChildExactly(getChildAt(0), width, height);
        } else if (childCount > 1) {
            int axisSize = getAxisSize(width, height);
            int start = getSplitterPosition(axisSize) - splitterSize / 2;
            int end = start + splitterSize;
            int firstSize = Math.max(0, start);
            int secondSize = Math.max(0, axisSize - end);
            if (orientation == 0) {
                measureChildExactly(getChildAt(0), firstSize, height);
                measureChildExactly(getChildAt(1), secondSize, height);
            } else {
                measureChildExactly(getChildAt(0), width, firstSize);
                measureChildExactly(getChildAt(1), width, secondSize);
            }
        }
    }

    private void measureChildExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Called while the splitter is dragged, with moveInProgress true, and once more with false
     * when it is released. The splitter has already been moved to newPosition, in pixels along the
     * split axis.
     */
    protected void onSplitterMove(int newPosition, boolean moveInProgress) {
    }

    /**
     * 0 places the children side by side, 1 one above the other.
     */
    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            requestLayout();
            invalidate();
        }
    }

    public void setSplitterDraggingDrawable(Drawable splitterDraggingDrawable) {
        this.splitterDraggingDrawable = splitterDraggingDrawable;
        invalidate();
    }

    public void setSplitterDrawable(Drawable splitterDrawable) {
        this.splitterDrawable = splitterDrawable;
        invalidate();
    }

    /**
     * Places the splitter centre at a fraction of the layout length, from 0 to 1.
     */
    public void setSplitterPositionPercent(float splitterPositionPercent) {
        this.splitterPositionPercent = Math.max(0f, Math.min(1f, splitterPositionPercent));
        requestLayout();
        invalidate();
    }

    public void setSplitterSize(int splitterSize) {
        this.splitterSize = splitterSize;
        requestLayout();
        invalidate();
    }
}
