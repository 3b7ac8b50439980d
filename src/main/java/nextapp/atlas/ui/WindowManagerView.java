/*
 * A two-pane split layout in which each window sits in its own FrameLayout container. Index 0 is
 * the leading pane and index 1 the trailing pane. While the splitter is dragged within
 * splitterLimit of either end, the pane about to close is shaded. On release it is reported
 * through onClose, with true meaning the leading pane. Every touch the layout intercepts is also
 * reported as activity. All lookups cast children to ViewContainer, so only addWindow should add
 * children.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import nextapp.atlas.Atlas;
import nextapp.atlas.ui.animation.ViewAnimation;
import nextapp.maui.Coordinate;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.widget.SplitPaneLayout;

public class WindowManagerView extends SplitPaneLayout {
    private final ViewAnimation.AnimationState animationState = ViewAnimation.newState();
    private final CloseOverlay closeOverlay;

    /**
     * The width of each close zone at the ends of the splitter's range, 150dp converted to pixels.
     */
    private final int splitterLimit;

    private OnActivityListener onActivityListener;

    public WindowManagerView(Context context) {
        this(context, null);
    }

    public WindowManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        splitterLimit = LayoutUtil.dpToPx(context, 150);

        closeOverlay = new CloseOverlay();
    }

    void addWindow(WindowView windowView, boolean trailing) {
        // This allows a child only while there are zero or one. With no children, both the
        // trailing and leading calls end up at index 0.
        if (getChildCount() > 1) {
            Log.e("nextapp.atlas", "Illegal attempt to add more than two windows to WindowManagerView.");
            return;
        }
        if (trailing) {
            addView(new ViewContainer(windowView));
        } else {
            addView(new ViewContainer(windowView), 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing after the children puts the close shading on top of the window content.
        closeOverlay.draw(canvas);
    }

    WindowView getWindow(boolean trailing) {
        int index = trailing ? 1 : 0;
        // With a single window, asking for the trailing one returns null.
        if (getChildCount() <= index) {
            return null;
        }
        ViewContainer vc = (ViewContainer) getChildAt(index);
        return vc.content;
    }

    int getWindowCount() {
        return getChildCount();
    }

    int indexOfWindow(WindowView windowView) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ViewContainer vc = (ViewContainer) getChildAt(i);
            if (vc.content == windowView) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // This runs for touches routed through this layout to its children, so listeners hear of
        // any interaction. Interception itself is left to the superclass.
        if (onActivityListener != null) {
            onActivityListener.onActivity();
        }
        return super.onInterceptTouchEvent(e);
    }

    protected void onClose(int index) {
        if (onActivityListener != null) {
            // This maps index 0 to first=true, the leading pane.
            onActivityListener.onClose(index == 0);
        }
    }

    @Override
    protected void onSplitterMove(int newPosition, boolean moveInProgress) {
        super.onSplitterMove(newPosition, moveInProgress);

        boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;

        final int width = getWidth();
        final int height = getHeight();

        final int size = horizontal ? width : height;

        // For example, width 1080 and splitterLimit 450 give a leading close zone below 450 and a
        // trailing zone above 630. Releasing at 300 closes index 0.
        if (newPosition < splitterLimit) {
            if (moveInProgress) {
                closeOverlay.active = true;
                if (horizontal) {
                    closeOverlay.bounds.top = 0;
                    closeOverlay.bounds.bottom = height;
                    closeOverlay.bounds.left = 0;
                    // The shaded area runs from the near edge to the splitter's inner edge: the
                    // splitter position minus half its thickness.
                    closeOverlay.bounds.right = getSplitterPosition() - getSplitterSize() / 2;
                } else {
                    closeOverlay.bounds.left = 0;
                    closeOverlay.bounds.right = width;
                    closeOverlay.bounds.top = 0;
                    closeOverlay.bounds.bottom = getSplitterPosition() - getSplitterSize() / 2;
                }
            } else {
                closeOverlay.active = false;
                // On release the shading is cleared and a close is requested. The panes themselves
                // are left to the listener.
                onClose(0);
            }
        } else if (newPosition > (size - splitterLimit)) {
            if (moveInProgress) {
                closeOverlay.active = true;
                if (horizontal) {
                    closeOverlay.bounds.top = 0;
                    closeOverlay.bounds.bottom = height;
                    closeOverlay.bounds.left = getSplitterPosition() + getSplitterSize() / 2;
                    closeOverlay.bounds.right = width;
                } else {
                    closeOverlay.bounds.left = 0;
                    closeOverlay.bounds.right = width;
                    closeOverlay.bounds.top = getSplitterPosition() + getSplitterSize() / 2;
                    closeOverlay.bounds.bottom = height;
                }
            } else {
                closeOverlay.active = false;
                onClose(1);
            }
        } else {
            // Moving back into the middle range hides any shading shown during the drag.
            closeOverlay.active = false;
        }
    }

    void removeWindow(WindowView windowView) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ViewContainer vc = (ViewContainer) getChildAt(i);
            if (vc.content == windowView) {
                removeView(vc);
                // The container is emptied after removal, so the WindowView has no parent and can
                // be added elsewhere.
                vc.dispose();
                break;
            }
        }
    }

    /**
     * This does nothing if oldView is not in either pane.
     */
    void replaceWindow(WindowView oldView, WindowView newView, Coordinate animationOrigin) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ViewContainer vc = (ViewContainer) getChildAt(i);
            if (vc.content == oldView) {
                vc.replace(newView, animationOrigin);
                break;
            }
        }
    }

    public void resetSplitterIfRequired() {
        int size = getOrientation() == LinearLayout.HORIZONTAL ? getWidth() : getHeight();
        // The splitter is re-centred only if it rests inside a close zone, for example after a
        // size or orientation change. Otherwise the user's position is kept.
        if (getSplitterPosition() < splitterLimit || getSplitterPosition() > (size - splitterLimit)) {
            setSplitterPositionPercent(0.5f);
        }
    }

    void setOnActivityListener(OnActivityListener onActivityListener) {
        this.onActivityListener = onActivityListener;
    }

    interface OnActivityListener {
        void onActivity();

        void onClose(boolean first);
    }

    /**
     * This holds the shading state. onSplitterMove writes active and bounds, and dispatchDraw
     * reads them.
     */
    private class CloseOverlay {
        private final Drawable overlayDrawable;
        private final Rect bounds;
        private boolean active;

        private CloseOverlay() {
            bounds = new Rect();
            overlayDrawable = new ColorDrawable(0x7f6f0000);
        }

        private void draw(Canvas canvas) {
            if (active) {
                canvas.save();
                // Clipping to the bounds keeps the tint inside the pane being closed. save and
                // restore undo the clip for later drawing.
                canvas.clipRect(bounds);
                overlayDrawable.setBounds(bounds);
                overlayDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * This wraps a window so that its content can be swapped in place without changing the child
     * index in the split layout.
     */
    private class ViewContainer extends FrameLayout {
        private WindowView content;
        public ViewContainer(WindowView content) {
            super(WindowManagerView.this.getContext());
            this.content = content;
            addView(content);
        }

        private void dispose() {
            removeAllViews();
            content = null;
        }

        private void replace(WindowView newContent, Coordinate animationOrigin) {
            if (animationOrigin == null) {
                removeAllViews();
                content = newContent;
                addView(newContent);
            } else {
                // The old and new content both go to the reveal animation, and the reference is
                // then updated at once. Later lookups therefore see the new window even while the
                // animation runs.
                ViewAnimation.revealFromFloatingAction(Atlas.ANIMATION_DURATION_CIRCULAR_REVEAL, animationState, this, content, newContent, animationOrigin);
                content = newContent;
            }
        }
    }
}
