/*
 * A FrameLayout for one list cell that holds a value of type T, a content view, a selection
 * highlight and an optional overlay, and turns raw touches into three gestures. A quick tap
 * reports an action, a long press reports a context request, and a mostly horizontal drag past a
 * threshold toggles selection. The touch listener and the long-click listener share state flags
 * that decide which gesture wins. renderStyle runs after blank or selection changes to choose the
 * background and overlay visibility, and a package-level listener is told when a drag selection
 * starts and stops.
 */
package nextapp.maui.ui.dataview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import nextapp.maui.ui.DrawableUtil;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.event.OnActionListener;
import nextapp.maui.ui.event.OnContextListener;
import nextapp.maui.ui.event.OnSelectListener;
import nextapp.maui.ui.widget.SelectionHighlight;

@SuppressLint("ViewConstructor")
public class CellView<T> extends FrameLayout {

    public static final int DEFAULT_HIGHLIGHT = 0x7F000000;
    public static final int DEFAULT_SELECTED_HIGHLIGHT = 0x7F000000;

    /**
     * A direction is blocked only when touch-down lies in this outer fraction of the width and
     * also within minimumSelectDistance of the edge the drag moves away from.
     */
    private static final float MINIMUM_DRAG_INSET_FACTOR = 0.20f;
    /**
     * A tap held this many milliseconds or longer does not fire the action on release.
     */
    private static long LONG_CLICK_INTERVAL = 500;
    private boolean blank;
    private boolean cellSelectInProgress;
    private boolean cellSelected;
    private boolean cellSelectionEnabled;
    private View contentView;
    private Drawable defaultBackground;

    private SelectionHighlight highlight;
    private int listIndex;
    private boolean longClickInProgress;
    private OnActionListener<T> onActionListener;
    private OnContextListener<T> onContextListener;

    private android.view.View.OnLongClickListener onLongClickListener;
    private OnSelectListener<T> onSelectListener;

    private OnSelectProgressListener onSelectProgressListener;
    private View overlayView;
    /**
     * Recomputed on each touch-down as the smaller of minimumSelectDistance and half the measured
     * width.
     */
    private int selectDistance;
    private Drawable selectedBackground;
    /**
     * Ten scaled pixels: a horizontal movement must exceed this to start a drag selection and must
     * stay below it to count as a tap.
     */
    private int sp10;
    private int minimumSelectDistance;

    private long touchDownTime;
    private int touchDownX;
    private int touchDownY;

    private boolean touchInProgress;
    private OnTouchListener onTouchListener;
    private T value;
    /**
     * Cached in onMeasure and used for the inset test and the highlight bounds.
     */
    private int width;

    public CellView(Context context) {
        super(context);
        blank = false;
        // Stays -1 until package code assigns a position.
        listIndex = -1;
        onLongClickListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press during a drag selection is declined by returning false.
                if (cellSelectInProgress) {
                    return false;
                }

                // Blocks drag selection until the gesture ends with up or cancel.
                longClickInProgress = true;
                doContext();
                return true;
            }
        };

        onTouchListener = new OnTouchListener() {
            private boolean allowLeftToRight = false;
            private boolean allowRightToLeft = false;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                float x = e.getX();
                float y = e.getY();

                // Horizontal distance from touch-down, counted only in a direction allowed at
                // touch-down and 0 otherwise.
                int dxPx;
                if (x < touchDownX) {
                    dxPx = allowRightToLeft ? (int) (touchDownX - x) : 0;
                } else {
                    dxPx = allowLeftToRight ? (int) (x - touchDownX) : 0;
                }

                switch (e.getAction()) {
                    // Both abort the gesture: selection progress ends, the long-click block is
                    // cleared and the highlight is removed.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        setCellSelectInProgress(false);
                        longClickInProgress = false;
                        if (touchInProgress) {
                            highlight.clearHighlightBounds();
                            touchInProgress = false;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // For example, with width 1000 and minimumSelectDistance 240, a touch-down
                        // at x=100 gives 0.1, which is not above 0.2, and 100 is not above 240, so
                        // a right-to-left drag is ignored; a touch-down at x=250 allows it.
                        allowRightToLeft = x / width > MINIMUM_DRAG_INSET_FACTOR || x > minimumSelectDistance;
                        allowLeftToRight = x / width < 1f - MINIMUM_DRAG_INSET_FACTOR ||
                                x < ((float) width) - minimumSelectDistance;

                        // For example, a 300-pixel-wide cell with a minimum of 240 needs only 150
                        // pixels of drag.
                        selectDistance = Math.min(minimumSelectDistance, getWidth() / 2);
                        setCellSelectInProgress(false);
                        touchInProgress = true;
                        touchDownX = (int) x;
                        touchDownY = (int) y;
                        touchDownTime = System.currentTimeMillis();
                        highlight.setHighlightBounds(touchDownX, touchDownX);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The angle is folded into the range 0 to 90 degrees from horizontal, so
                        // leftward and rightward drags are judged alike.
                        int angle = Math.abs((int) Math.toDegrees(Math.atan2(y - touchDownY, x - touchDownX)));
                        if (angle > 90) {
                            angle = 180 - angle;
                        }
                        // The highlight grows from the touch point toward both edges. For example,
                        // with width 1000, touch-down at 400, selectDistance 240 and dxPx 120, the
                        // fraction is 0.5, giving left 200 and right 700.
                        float completeFraction = Math.min(1f, (float) dxPx / selectDistance);
                        if (!longClickInProgress && touchInProgress && cellSelectionEnabled &&
                                dxPx > sp10) {
                            // Drag in progress.
                            setCellSelectInProgress(true);
                            highlight.setHighlightColor(isCellSelected() ? DEFAULT_SELECTED_HIGHLIGHT
                                    : DEFAULT_HIGHLIGHT);
                            int left = (int) (touchDownX * (1f - completeFraction));
                            int right = (int) ((width - touchDownX) * completeFraction + touchDownX);
                            highlight.setHighlightBounds(left, right);
                            // Once past selectDistance, selection toggles and the touch ends;
                            // returning true consumes this move.
                            if (dxPx > selectDistance) {
                                highlight.clearHighlightBounds();
                                toggleSelect();
                                touchInProgress = false;
                                return true;
                            }
                            else if (angle > 25) {
                                setCellSelectInProgress(false);
                                longClickInProgress = false;
                                if (touchInProgress) {
                                    highlight.clearHighlightBounds();
                                    touchInProgress = false;
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        setCellSelectInProgress(false);
                        longClickInProgress = false;
                        // A tap needs the touch still active, meaning not toggled or abandoned,
                        // less than sp10 of horizontal travel, and a short press.
                        if (touchInProgress && dxPx < sp10) {
                            // Click in progress.
                            touchInProgress = false;
                            if (System.currentTimeMillis() - touchDownTime < LONG_CLICK_INTERVAL) {
                                doAction();
                            }
                        }
                        highlight.clearHighlightBounds();
                        break;
                }

                // Return false so default touch handling proceeds.
                return false;
            }
        };

        // The full select distance is eight times sp10, that is 80sp before the half-width cap.
        sp10 = LayoutUtil.spToPx(context, 10);
        minimumSelectDistance = sp10 * 8;
        setOnTouchListener(onTouchListener);
        setOnLongClickListener(onLongClickListener);

        highlight = new SelectionHighlight(context);
        addView(highlight);

        // Applies the initial background for the unselected, non-blank state.
        renderStyle();
    }

    private synchronized void doAction() {
        if (onActionListener != null) {
            onActionListener.onAction(getValue());
        }
    }

    private synchronized void doContext() {
        if (getOnContextListener() != null) {
            getOnContextListener().onContext(getValue());
        }
    }

    public OnActionListener<T> getOnActionListener() {
        return onActionListener;
    }

    public OnContextListener<T> getOnContextListener() {
        return onContextListener;
    }

    public OnSelectListener<T> getOnSelectListener() {
        return onSelectListener;
    }

    public View getContentView() {
        return contentView;
    }

    int getListIndex() {
        return listIndex;
    }

    public T getValue() {
        return value;
    }

    public boolean isCellSelected() {
        return cellSelected;
    }

    public boolean isCellSelectionEnabled() {
        return cellSelectionEnabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setBlank(boolean newValue) {
        boolean oldValue = this.blank;
        if (oldValue == newValue) {
            return;
        }

        blank = newValue;
        setOnTouchListener(blank ? null : onTouchListener);
        setOnLongClickListener(blank ? null : onLongClickListener);
        if (contentView != null) {
            contentView.setVisibility(blank ? INVISIBLE : VISIBLE);
        }
        renderStyle();
    }

    public void setOnActionListener(OnActionListener<T> onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setOnContextListener(OnContextListener<T> onContextListener) {
        this.onContextListener = onContextListener;
    }

    public void setOnSelectListener(OnSelectListener<T> onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Re-renders right away, but only toggleSelect notifies the select listener.
     */
    public void setCellSelected(boolean newValue) {
        cellSelected = newValue;
        renderStyle();
    }

    /**
     * Only real transitions notify the listener, so start and stop are never reported twice in a
     * row.
     */
    private void setCellSelectInProgress(boolean cellSelectInProgress) {
        if (this.cellSelectInProgress == cellSelectInProgress) {
            return;
        }

        this.cellSelectInProgress = cellSelectInProgress;

        if (onSelectProgressListener != null) {
            if (cellSelectInProgress) {
                onSelectProgressListener.onSelectStart();
            } else {
                onSelectProgressListener.onSelectStop();
            }
        }
    }

    public void setCellSelectionEnabled(boolean selectionEnabled) {
        cellSelectionEnabled = selectionEnabled;
    }

    public void setOnSelectProgressListener(OnSelectProgressListener onSelectProgressListener) {
        this.onSelectProgressListener = onSelectProgressListener;
    }

    /**
     * Blank takes precedence over selected, and selected over default; the overlay is shown only
     * when selected and is left as it is for a blank cell.
     */
    public void renderStyle() {
        if (blank) {
            setBackgroundColor(Color.TRANSPARENT);
        } else if (cellSelected) {
            if (selectedBackground == null) {
                setBackgroundDrawable(null);
            } else {
                setBackgroundDrawable(selectedBackground);
            }

            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }
        } else {
            if (defaultBackground == null) {
                setBackgroundDrawable(null);
            } else {
                setBackgroundDrawable(defaultBackground);
            }

            if (overlayView != null) {
                overlayView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Inserted at index 0, so the content draws beneath the highlight and any overlay.
     */
    public void setContentView(View newValue) {
        View oldValue = contentView;
        if (oldValue != null) {
            removeView(oldValue);
        }
        if (newValue != null) {
            addView(newValue, 0);
        }
        contentView = newValue;
    }

    void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public void setDefaultBackgroundDrawable(Drawable defaultBackground) {
        // Takes effect at the next renderStyle, not immediately.
        this.defaultBackground = DrawableUtil.newDrawableState(defaultBackground);
    }

    public void setDefaultBackgroundResource(int resId) {
        // A resource id of 0 clears the background.
        setDefaultBackgroundDrawable(resId == 0 ? null : getResources().getDrawable(resId));
    }

    public void setSelectedBackgroundDrawable(Drawable selectedBackground) {
        this.selectedBackground = DrawableUtil.newDrawableState(selectedBackground);
    }

    public void setSelectedBackgroundResource(int resId) {
        setSelectedBackgroundDrawable(resId == 0 ? null : getResources().getDrawable(resId));
    }

    /**
     * Null removes the overlay; otherwise one hidden view is created on demand and added above the
     * content and highlight, and renderStyle decides later whether it shows.
     */
    public void setSelectedOverlayDrawable(Drawable selectedOverlayDrawable) {
        if (selectedOverlayDrawable == null) {
            if (overlayView != null) {
                removeView(overlayView);
                overlayView = null;
            }
        } else {
            if (overlayView == null) {
                overlayView = new View(getContext());
                overlayView.setVisibility(View.INVISIBLE);
                addView(overlayView);
            }
        }
        if (overlayView != null) {
            overlayView.setBackgroundDrawable(DrawableUtil.newDrawableState(selectedOverlayDrawable));
        }
    }

    public void setSelectedOverlayResource(int selectedOverlayResourceId) {
        setSelectedOverlayDrawable(selectedOverlayResourceId == 0 ? null :
                getContext().getResources().getDrawable(selectedOverlayResourceId));
    }

    public void setValue(T value) {
        this.value = value;
        // The value is also stored as the view's tag.
        setTag(value);
    }

    /**
     * Flips selection, re-renders and reports the new state to the select listener.
     */
    private synchronized void toggleSelect() {
        boolean newCellSelectedValue = !isCellSelected();
        setCellSelected(newCellSelectedValue);
        if (onSelectListener != null) {
            onSelectListener.onSelect(getValue(), newCellSelectedValue);
        }
    }

    /**
     * Notified when a drag selection starts and when it stops or is abandoned.
     */
    interface OnSelectProgressListener {
        void onSelectStart();

        void onSelectStop();
    }
}
