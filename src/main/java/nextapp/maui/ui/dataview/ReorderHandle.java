/*
 * Turns a press followed by a move on a small, padded image into the start of a drag on the
 * nearest enclosing DataView. onTouchEvent records where the press landed and arms a flag. The
 * first move event then clears the flag and calls startDrag. startDrag walks up the parent chain
 * through findDataView and hands this handle and the recorded origin to dragStart.
 */
package nextapp.maui.ui.dataview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import nextapp.maui.ui.LayoutUtil;

/**
 * A simple ImageView that controls a DataView's reorder function. When touched,
 * the ReorderHandle forwards signals through the view hierarchy to the DataView
 * itself, which manages the interface.
 */
public class ReorderHandle extends ImageView {

    private DataView dataView;
    private float dragOriginX;
    private float dragOriginY;
    private boolean touchDown = false;

    /**
     * Creates a new ReorderHandle instance.
     * 
     * @param context
     *            The Context.
     */
    public ReorderHandle(Context context) {
        super(context);
        int padding = LayoutUtil.spToPx(context, 2);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Returns null when no ancestor is a DataView, so startDrag then does nothing.
     */
    private DataView findDataView() {
        dataView = null;
        ViewParent viewParent = getParent();
        while (viewParent != null) {
            if (viewParent instanceof DataView) {
                return (DataView) viewParent;
            }
            viewParent = viewParent.getParent();
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        boolean consume = false;

        switch (me.getAction()) {

        // Only the first move after a press starts a drag. Move events are returned unconsumed.
        case MotionEvent.ACTION_MOVE:
            if (touchDown) {
                startDrag(dragOriginX, dragOriginY);
                touchDown = false;
            }
            break;

        case MotionEvent.ACTION_DOWN:
            dragOriginX = me.getX();
            dragOriginY = me.getY();
            touchDown = true;
            // Consuming the press makes the later move events of the same gesture reach this view.
            consume = true;
            break;

        default:
            consume = true;
        }

        return consume;
    }

    private synchronized void startDrag(float x, float y) {
        dataView = findDataView();
        if (dataView != null) {
            dataView.dragStart(this, x, y);
        }
    }
}
