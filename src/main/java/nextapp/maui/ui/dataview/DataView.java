/*
 * Shows the items of a CellRenderer as a grid inside a ListView: every list row is a horizontal
 * RowLayout holding a fixed number of CellViews, and CellListAdapter maps a row position to the
 * cell indexes it shows. The column count comes either from the measured width divided by a column
 * width or from counts forced per orientation, and onMeasure rebuilds the adapter and restores the
 * scroll position whenever that count changes. Selection lives in one Selection object that the
 * listeners registered on every cell keep current. A reorder drag floats a bitmap of the cell in a
 * WindowManager overlay, routes touches to processReorderDragTouchEvent until release, then
 * reports to OnReorderListener.
 */
package nextapp.maui.ui.dataview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import nextapp.atlas.R;
import nextapp.maui.AndroidEnvironment;
import nextapp.maui.Coordinate;
import nextapp.maui.ui.CountDrawable;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.ListViewUtil;
import nextapp.maui.ui.Selection;
import nextapp.maui.ui.event.OnActionListener;
import nextapp.maui.ui.event.OnContextListener;
import nextapp.maui.ui.event.OnSelectListener;

public class DataView<T> extends ListView {

    /**
     * Fast scroll is enabled on older platforms only when the adapter has more rows than this;
     * updateRenderer applies it.
     */
    private static final int DEFAULT_FAST_SCROLL_MINIMUM_ROW_COUNT = 50;

    /**
     * Shared by the floating drag image and the reorder indicator, so neither overlay takes focus
     * or touches and both may be placed anywhere on screen, even outside the list's bounds.
     */
    private static final int OVERLAY_WINDOW_PARAMS_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

    /**
     * Looked up once by reflection; it stays null when the platform level is below 8 or the lookup
     * fails, and dragScrollRelative then falls back to repositioning rows itself.
     */
    private static final Method smoothScrollByMethod;

    static {
        // Get forward-compatible API.
        Method m = null;
        if (AndroidEnvironment.SDK >= 8) {
            try {
                // Looks up smoothScrollBy(int distance, int duration); both parameters are
                // primitive ints, so Integer.TYPE must be used rather than Integer.class.
                m = ListView.class.getMethod("smoothScrollBy", new Class[]{Integer.TYPE, Integer.TYPE});
            } catch (NoSuchMethodException e) {
                // Ignore.
            } catch (SecurityException e) {
                // Ignore.
            }
        }
        smoothScrollByMethod = m;
    }

    /**
     * Adapter whose items are rows, not cells; it is replaced as a whole by updateRenderer
     * whenever the renderer, header or column count changes, so its counts are fixed for its
     * lifetime.
     */
    private class CellListAdapter extends BaseAdapter {

        private final int nodeCount;
        private final CellRenderer<T> renderer;
        private final int columns;
        /**
         * Rows needed for nodeCount cells, rounded up; a trailing partial row is filled with blank
         * cells by getView.
         */
        private final int rowCount;
        private final View headerView;

        CellListAdapter(CellRenderer<T> renderer, int columns, View headerView) {
            this.renderer = renderer;
            this.columns = columns;
            this.headerView = headerView;

            if (renderer == null) {
                nodeCount = 0;
                rowCount = 0;
            } else {
                nodeCount = renderer.getCount();
                // Ceiling division, e.g. 7 cells in 3 columns gives 7 / 3 = 2 plus 1 for the
                // remainder, so 3 rows.
                rowCount = (nodeCount / columns) + (nodeCount % columns > 0 ? 1 : 0);
            }
        }

        /**
         * The header, when present, takes raw position 0 and shifts every row down by one.
         */
        public int getCount() {
            if (headerView == null) {
                return rowCount;
            } else {
                return rowCount + 1;
            }
        }

        /**
         * Returns the row index with the header offset removed, so the header itself maps to -1.
         */
        public Object getItem(int index) {
            if (headerView != null) {
                return index - 1;
            } else {
                return index;
            }
        }

        public long getItemId(int index) {
            return index;
        }

        @Override
        public int getItemViewType(final int position) {
            // With reuse disabled the ListView keeps no recycled views, so getView always receives
            // a null convertView and builds every row afresh.
            if (!viewReuseEnabled) {
                return IGNORE_ITEM_VIEW_TYPE;
            }
            return super.getItemViewType(position);
        }

        private CellView<T> getRowChild(RowLayout row, int i) {
            return (CellView<T>) row.getChildAt(i);
        }

        /**
         * Builds or reuses a RowLayout for the row and binds each of its cell slots to a list
         * index; the header view is returned unchanged at raw position 0.
         */
        public View getView(int rawPosition, View convertView, ViewGroup parent) {

            // Retrieve header view, if specified,
            // instead of a row.
            if (headerView != null && rawPosition == 0) {
                return headerView;
            }
            
            // Modify position if header view is present.
            int position;
            if (headerView == null) {
                position = rawPosition;
            } else {
                position = rawPosition - 1;
            }
            
            Context context = getContext();

            RowLayout row;
            // Only rows built by this view can be reused; any other recycled view, such as the
            // header, is discarded.
            if (convertView instanceof DataView.RowLayout) {
                row = (RowLayout) convertView;
            } else {
                row = null;
            }
            // After dispose the renderer must not be used, so a recycled row is handed back
            // without binding.
            if (disposed && row != null) {
                return row;
            }

            // The first and last raw positions get the extra top and bottom margins; when a header
            // occupies raw position 0 it returns above, so then only the bottom margin applies to
            // a row.
            int marginAdjustTop = rawPosition == 0 ? marginTop : 0;
            int marginAdjustBottom = rawPosition == getCount() - 1 ? marginBottom : 0;
            // Rows carrying extra margins must not be reused for ordinary positions and vice
            // versa, since their cell margins differ.
            boolean specialMargins = marginAdjustTop == 0 && marginAdjustBottom == 0 ? false : true;

            // Reuse needs reuse enabled and both the new position and the recycled row to use
            // plain margins; otherwise a new row is built.
            if (viewReuseEnabled && !specialMargins && row != null && !row.specialMargins) {
                // Reuse existing row.
            } else {
                // Cells of a discarded row are handed back to the renderer before their
                // replacements are created.
                if (row != null) {
                    for (int i = 0; i < columns; ++i) {
                        CellView<T> cellView = getRowChild(row, i);
                        renderer.dispose(cellView);
                    }
                }
                // Spacing, padding, backgrounds and divider size are read only here, so rows
                // already built keep earlier settings until they are rebuilt.
                row = new RowLayout(context);
                row.specialMargins = specialMargins;
                row.setPadding(rowPaddingLeft, rowPaddingTop, rowPaddingRight, rowPaddingBottom);
                for (int i = 0; i < columns; ++i) {
                    CellView<T> cellView = renderer.create();
                    cellView.setDefaultBackgroundDrawable(defaultBackground);
                    cellView.setSelectedBackgroundDrawable(selectedBackground);
                    cellView.setSelectedOverlayDrawable(selectedOverlay);
                    LinearLayout.LayoutParams linear = LayoutUtil.linear(true, true, 1);
                    linear.topMargin = cellSpacingVertical + marginAdjustTop;
                    // The bottom margin also reserves room for the horizontal grid line drawn by
                    // RowLayout.dispatchDraw.
                    linear.bottomMargin = cellSpacingVertical + marginAdjustBottom + dividerState.size;
                    linear.leftMargin = linear.rightMargin = cellSpacingHorizontal;
                    // Every cell after the first reserves divider room on its left, where
                    // dispatchDraw paints the vertical grid line.
                    if (i > 0 && dividerState.size > 0) {
                        linear.leftMargin += dividerState.size;
                    }
                    cellView.setLayoutParams(linear);
                    cellView.setOnActionListener(cellActionListener);
                    cellView.setOnContextListener(cellContextListener);
                    cellView.setOnSelectListener(cellSelectListener);
                    cellView.setOnSelectProgressListener(cellSelectProgressListener);
                    cellView.setCellSelectionEnabled(selectionEnabled);
                    row.addView(cellView);
                }
            }
            // The tag lets getCellView find this row again with findViewWithTag, since RowTag
            // compares by index.
            row.setTag(new RowTag(position));
            for (int i = 0; i < columns; ++i) {
                CellView<T> cellView = getRowChild(row, i);
                // E.g. with 3 columns, row 2 holds list indexes 6, 7 and 8; with 7 cells, 7 and 8
                // are past the end and become blanks.
                int listIndex = columns * position + i;
                if (listIndex < nodeCount) {
                    // Selection state is re-read from the shared Selection every bind, so recycled
                    // cells never keep another item's highlight.
                    cellView.setListIndex(listIndex);
                    renderer.update(listIndex, cellView);
                    cellView.setCellSelected(selection.contains(cellView.getValue()));
                    cellView.setBlank(false);
                } else {
                    // A list index of -1 marks a blank; dispatchDraw and the bottom grid line skip
                    // such cells.
                    cellView.setListIndex(-1);
                    renderer.clear(cellView);
                    cellView.setCellSelected(false);
                    cellView.setBlank(true);
                }
            }
            return row;
        }
    }
    
    /**
     * Divider thickness in pixels and ARGB color, shared by the adapter and every RowLayout; a
     * size of 0 or less draws no grid lines.
     */
    static class DividerState {
        int color;
        int size;
    }

    /**
     * Tag holding a row index; equals and hashCode follow the index so a freshly built RowTag
     * finds the row carrying an equal tag.
     */
    private static class RowTag {

        private int index;

        private RowTag(int index) {
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RowTag)) return false;
            RowTag that = (RowTag) o;
            if (this.index != that.index) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Integer.valueOf(index).hashCode();
        }
    }

    /**
     * A positional indicator for drag-drop reordering.
     */
    private class ReorderPositionIndicator extends ImageView {

        /**
         * Paints itself with a solid color; its size is set by updateReorderPositionIndicator
         * before it is added as an overlay.
         */
        public ReorderPositionIndicator() {
            super(DataView.this.getContext());
            setImageDrawable(new ColorDrawable(reorderPositionIndicatorColor));
        }
    }

    /**
     * One grid row: a horizontal LinearLayout of cells that also paints the grid lines over its
     * children.
     */
    private class RowLayout extends LinearLayout {

        /**
         * Set when the row was built with the extra first or last margins; such rows are never
         * reused for other positions.
         */
        private boolean specialMargins = false;

        private final Paint linePaint = new Paint();

        private RowLayout(Context ctx) {
            super(ctx);
            setOrientation(LinearLayout.HORIZONTAL);
        }

        /**
         * Draws after the children so the grid lines sit on top of the cells.
         */
        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (dividerState.size <= 0) {
                return;
            }

            // Draw vertical grid lines between cells.
            int childCount = getChildCount();
            linePaint.setColor(dividerState.color);
            int h = getHeight();
            for (int i = 1; i < childCount; ++i) {
                View v = getChildAt(i);
                // The line goes into the gap left of the cell: its left edge minus its left
                // margin, which includes the divider size reserved by getView.
                int offset = v.getLeft();
                ViewGroup.LayoutParams vlp = v.getLayoutParams();
                if (vlp instanceof LinearLayout.LayoutParams) {
                    int m = ((LinearLayout.LayoutParams) vlp).leftMargin;
                    offset = offset - Math.max(0, m);
                }
                canvas.drawRect(offset, 0, offset + dividerState.size, h, linePaint);
            }

            // Draw bottom (horizontal) grid line.
            if (childCount > 0) {
                View lastChild = null;
                // Scans right to left for the last cell holding a list index, so the bottom line
                // stops at the last real cell of a partial row.
                for (int i = childCount - 1; i >= 0; --i) {
                    View v = getChildAt(i);
                    if (!(v instanceof CellView)) {
                        continue;
                    }
                    if (((CellView) v).getListIndex() != -1) {
                        lastChild = v;
                        break;
                    }
                }
                if (lastChild != null) {
                    int offset = lastChild.getRight();

                    ViewGroup.LayoutParams vlp = lastChild.getLayoutParams();
                    if (vlp instanceof LinearLayout.LayoutParams) {
                        int m = ((LinearLayout.LayoutParams) vlp).rightMargin;
                        offset += Math.max(0, m);
                    }

                    // The horizontal line runs from the row's left edge to the right margin edge
                    // of that cell along the row's bottom.
                    canvas.drawRect(0, h - dividerState.size, offset, h, linePaint);
                }
            }
        }

        /**
         * Any NullPointerException raised while children handle a touch is logged and the event
         * reported as unhandled instead of propagating.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean result = false;
            try {
                result = super.dispatchTouchEvent(ev);
            } catch (NullPointerException exception) {
                Log.d("nextapp.atlas", "Android touch NPE workaround performed.", exception);
            }
            return result;
        }
    }

    /**
     * Current adapter; null until updateRenderer first runs with a renderer and a known column
     * count.
     */
    private CellListAdapter adapter;
    
    private int cellSpacingHorizontal = 0;
    
    private int cellSpacingVertical = 0;

    /**
     * Column width in scaled pixels used when the column count is automatic; converted to pixels
     * by getRenderColumnCount.
     */
    private int columnWidth = 232;
    /**
     * Once set by dispose, getView stops binding recycled rows.
     */
    private boolean disposed = false;
    private Drawable defaultBackground;
    private Drawable selectedBackground;
    private Drawable selectedOverlay;
    /**
     * Value of the cell being dragged; null when no drag is in progress.
     */
    private T dragCell;

    private final DividerState dividerState = new DividerState();

    private int fastScrollMinimumRowCount = DEFAULT_FAST_SCROLL_MINIMUM_ROW_COUNT;

    private View headerView;

    // If the column count for the current orientation is -1, the number of columns is determined
    // automatically using only the column width.
    private int landscapeColumns = -1;
    private int portraitColumns = -1;

    /**
     * Screen position of this list captured at drag start; getDropPosition subtracts it to turn
     * screen points into list coordinates.
     */
    private int listViewX;
    private int listViewY;

    /**
     * Extra margins added to the first and last rows only; read when rows are built.
     */
    private int marginBottom;
    private int marginTop;

    /**
     * The action listener which will be notified of cell actions performed by the user but is *not* itself
     * registered with cells.
     */
    private OnActionListener<T> onActionListener;
    
    private OnSelectListener<T> onSelectListener;
    private OnSelectionContextListener<T> onSelectionContextListener;
    private OnReorderListener<T> onReorderListener;

    // Drag-reorder support
    private int reorderDragInProgressIndex = -1;

    /**
     * Values passed to dragStart; subtracting them from the raw touch position gives the floating
     * image's window position.
     */
    private float dragOriginX = -1;
    private float dragOriginY = -1;
    /**
     * Horizontal bounds for the floating image, so it never moves past the list's left or right
     * edge.
     */
    private int dragMinX = -1;
    private int dragMaxX = -1;
    /**
     * Size of the drag bitmap; half of each is added to find the image's centre for drop
     * detection.
     */
    private int dragViewWidth;
    private int dragViewHeight;

    // The floating view displaying the dragged cell.
    private ImageView dragView;
    /**
     * Overlay bar marking where a drop would land; null when not shown.
     */
    private ReorderPositionIndicator reorderPositionIndicator;

    private CellRenderer<T> renderer;
    private int reorderPositionIndicatorColor = 0xDFABCDEF;
    private int reorderPositionIndicatorSize = 5;

    /**
     * Columns in use; 0 until the first measure, which getColumns reports as 1 and getCellView
     * treats as no rows.
     */
    private int renderColumns = 0;

    // The width at the time of the last measure.
    private int renderWidth = 0;

    /**
     * Holds the selected values; it survives adapter rebuilds and off-screen cells, and getView
     * reads it on every bind.
     */
    private final Selection<T> selection = new Selection<T>();
    private boolean viewReuseEnabled = true;
    /**
     * Applied to cells when rows are built, so a change affects only rows created afterwards.
     */
    private boolean selectionEnabled;
    private int rowPaddingLeft = 0;
    private int rowPaddingRight = 0;
    private int rowPaddingTop = 0;
    private int rowPaddingBottom = 0;

    // We check if cells are 'long-pressing' before passing touch events up to the ListView.
    private long lastSelectionProgressTime = 0L;

    // Scroll position requested by setScrollPosition(), applied on measure when the column count changes,
    // e.g., after an orientation change. Otherwise the previous scroll position is restored.
    private int pendingScrollPosition;

    /**
     * Sets the list up so the cells alone show selection and separation: no choice mode, no list
     * divider, a transparent selector and no cache color.
     */
    public DataView(Context ctx) {
        super(ctx);

        // Set required reorder drag drop property values
        reorderPositionIndicatorSize = LayoutUtil.spToPx(ctx, 4);

        // Turn off 'overscroll' appearance.
        ListViewUtil.disableOverscrollFooter(this);

        // Selection is managed by CellView instances themselves,
        // the ListView should provide no support in this regard.
        setChoiceMode(CHOICE_MODE_NONE);

        setDivider(null);
        setCacheColorHint(Color.TRANSPARENT);

        setSelector(R.drawable.transparent);
    }

    /**
     * Releases the renderer; further rows are not bound.
     */
    public void dispose() {
        disposed = true;
        if (renderer != null) {
            renderer.dispose();
        }
    }

    /**
     * Forwards to the external listener; called from the posted runnable in cellActionListener.
     */
    private void doAction(T cell) {
        if (onActionListener != null) {
            onActionListener.onAction(cell);
        }
    }

    /**
     * Scrolls by delta squared with its sign kept, so the speed grows quickly near the edges; e.g.
     * delta -3 scrolls 9 pixels up.
     */
    private void dragScrollRelative(int delta) {
        if (smoothScrollByMethod == null) {
            // Method does not exist prior to API level 8.
            int pos = pointToPosition(0, getHeight() / 2);
            if (pos == ListView.INVALID_POSITION) {
                // If the middle point hits no row, such as a gap, a point 64 pixels lower is
                // tried.
                pos = pointToPosition(0, getHeight() / 2 + 64);
            }
            View v = getChildAt(pos - getFirstVisiblePosition());
            if (v != null) {
                int y = v.getTop();
                // Moves the middle row's top by delta squared, shifting the content the same way
                // smoothScrollBy would.
                setSelectionFromTop(pos, y - (Math.abs(delta) * delta));
            }
        } else {
            // This method has existed since API level 8.
            try {
                // Animates the scroll over 30 milliseconds.
                smoothScrollByMethod.invoke(this, Math.abs(delta) * delta, 30);
            } catch (IllegalArgumentException exception) {
                Log.w("nextapp.atlas", "Forward API support reflection exception.", exception);
            } catch (IllegalAccessException exception) {
                Log.w("nextapp.atlas", "Forward API support reflection exception.", exception);
            } catch (InvocationTargetException exception) {
                Log.w("nextapp.atlas", "Forward API support reflection exception.", exception);
            }
        }
    }

    /**
     * Starts a reorder drag from a handle inside a cell: finds that cell, decides how many items
     * move, snapshots the cell into a bitmap and shows it as a floating overlay at the cell's
     * screen position.
     */
    void dragStart(ReorderHandle reorderControl, float touchX, float touchViewY) {

        Context context = getContext();

        // Any drag still running is ended first so overlays never stack.
        dragStop();
        
        // Find the cell containing the reorder handle.
        CellView<T> dragCellView = findContainingCellView(reorderControl);
        if (dragCellView == null) {
            return;
        }
        dragCell = dragCellView.getValue();
        
        // The number of objects which will be reordered, if more than one (a selection) exists.
        int dragCount;
        // Dragging a selected cell moves the whole selection; dragging an unselected one clears
        // the selection and moves only that cell.
        if (selection.contains(dragCell)) {
            dragCount = selection.size();
        } else {
            setSelection(null);
            dragCount = 1;
        }
        // Setting this index puts the view into drag mode: touches are intercepted and handed to
        // processReorderDragTouchEvent.
        reorderDragInProgressIndex = dragCellView.getListIndex();

        // Build floating view.
        dragCellView.setDrawingCacheEnabled(true);

        // Screen position of the list, saved for getDropPosition and for the horizontal drag
        // bounds.
        Coordinate dcl = LayoutUtil.getScreenRelativePosition(this);
        listViewX = dcl.x;
        listViewY = dcl.y;
        dragMinX = dcl.x;
        // The largest x keeps the cell's full width inside the list, e.g. list at x 0, width 1000,
        // cell width 300 gives a range of 0 to 700.
        dragMaxX = dragMinX + getWidth() - dragCellView.getWidth();
        Coordinate dcv = LayoutUtil.getScreenRelativePosition(dragCellView);

        dragOriginX = touchX;
        dragOriginY = touchViewY;

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        
        // Copies the drawing cache, giving a bitmap the badge can be drawn on.
        Bitmap bitmap = Bitmap.createBitmap(dragCellView.getDrawingCache());
        
        // With several cells a badge shows the extra count, e.g. 4 selected cells draw "+3".
        if (dragCount > 1) {
            CountDrawable countDrawable = new CountDrawable(context, bitmap.getWidth(), bitmap.getHeight());
            countDrawable.setCount(dragCount - 1);
            countDrawable.setTextFormat("+{0}");
            countDrawable.setTextSizeRatio(1f);
            countDrawable.setFillColor(0xffff4444);
            countDrawable.setDiameterRatio(0.7f);
            Canvas bitmapCanvas = new Canvas(bitmap);
            countDrawable.draw(bitmapCanvas);
        }

        // See: WindowManager.LayoutParams
        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.flags = OVERLAY_WINDOW_PARAMS_FLAGS;
        wlp.format = PixelFormat.TRANSLUCENT;
        wlp.windowAnimations = 0;

        wlp.x = dcv.x;
        wlp.y = dcv.y;
        dragView = new ImageView(context);
        dragView.setImageBitmap(bitmap);

        dragViewWidth = bitmap.getWidth();
        dragViewHeight = bitmap.getHeight();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The overlay is added to the window manager, not to this layout, so it can float above
        // the list and beyond its bounds.
        wm.addView(dragView, wlp);
    }

    /**
     * Ends a drag and removes both overlays; with no drag active it only resets the fields, so it
     * can be called repeatedly, as onDetachedFromWindow does.
     */
    void dragStop() {
        dragCell = null;
        reorderDragInProgressIndex = -1;
        removeReorderPositionIndicator();
        if (dragView != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
    }

    /**
     * Walks up the parent chain from the view and returns the first CellView ancestor, or null if
     * the view is not inside a cell.
     */
    private CellView<T> findContainingCellView(View v) {
        ViewParent p = v.getParent();
        while (p != null) {
            if (p instanceof CellView) {
                return genericCastChild((CellView) p);
            } else {
                p = p.getParent();
            }
        }
        return null;
    }

    /**
     * Isolates the unchecked cast from a raw CellView to CellView of T.
     */
    @SuppressWarnings("unchecked")
    private CellView<T> genericCastChild(CellView v) {
        return v;
    }

    /**
     * Never returns 0, so callers such as setScrollPositionImpl can divide by it before the first
     * measure.
     */
    public int getColumns() {
        return renderColumns == 0 ? 1 : renderColumns;
    }

    public int getColumnsLandscape() {
        return landscapeColumns;
    }

    public int getColumnsPortrait() {
        return portraitColumns;
    }

    /**
     * Maps a screen point to a list index for the drop: -1 outside the list, the cell count below
     * the last row, otherwise the first cell of the hit row or the one after it.
     */
    private int getDropPosition(int x, int y) {
        int relativeX = x - listViewX;
        int relativeY = y - listViewY;
        // Points outside the list's bounds at drag start yield -1.
        if (relativeX < 0 || relativeX >= getWidth() || relativeY < 0 || relativeY >= getHeight()) {
            return -1;
        }
        // pointToPosition returns a row position, not a cell index.
        int position = pointToPosition(relativeX, relativeY);
        // Below the last row of a short list no row is hit, so the drop goes after the last cell.
        if (position == INVALID_POSITION) {
            return adapter.nodeCount;
        }
        // E.g. with 3 columns, hitting row 2 gives cell 6; a point below the middle of that cell
        // gives 7.
        int dropPosition = position * renderColumns;
        CellView<T> dropCellView = getCellView(dropPosition);
        if (dropCellView == null) {
            return dropPosition;
        }
        int dropCellHeight = dropCellView.getHeight();
        Coordinate dcl = LayoutUtil.getScreenRelativePosition(dropCellView);
        // Compares the screen y against the cell's vertical centre to choose before or after it.
        if (y < dcl.y + dropCellHeight / 2) {
            return dropPosition;
        } else {
            return dropPosition + 1;
        }
    }

    /**
     * Finds the on-screen CellView for a list index, or null when no columns are known or the row
     * is not currently laid out.
     */
    private CellView<T> getCellView(int index) {
        if (renderColumns == 0) {
            return null;
        }
        // E.g. index 7 with 3 columns is row 2, column 1.
        int rowIndex = index / renderColumns;
        int columnIndex = index % renderColumns;
        LinearLayout rowLayout = (LinearLayout) findViewWithTag(new RowTag(rowIndex));
        if (rowLayout == null) {
            return null;
        }
        return genericCastChild((CellView) rowLayout.getChildAt(columnIndex));
    }

    public OnActionListener<T> getOnActionListener() {
        return onActionListener;
    }

    public OnSelectListener<T> getOnSelectListener() {
        return onSelectListener;
    }

    public CellRenderer<T> getRenderer() {
        return renderer;
    }

    /**
     * Converts the column width to pixels and fits as many whole columns as the render width
     * allows, at least one; e.g. width 1080 and 348-pixel columns give 3.
     */
    private int getRenderColumnCount(int colWidth) {
        int pixels = LayoutUtil.spToPx(getContext(), colWidth);
        // A negative render width, as set before a forced re-measure, also ends at 1 through
        // Math.max.
        return pixels > 0 ? (Math.max(1, renderWidth / pixels)) : 1;
    }

    /**
     * @return An integer in opaque format reflecting the fractional page scroll position.
     */
    public int getScrollPosition() {
        // Encodes the index of the first visible cell times 1000 plus how far the list top lies
        // below that row's cell top, clamped to 0 to 999.
        int listScrollPosition = getFirstVisiblePosition();

        int offset = 0;
        // getCellView takes a cell index: the first cell of the first visible row.
        CellView<T> topCellView = getCellView(listScrollPosition * renderColumns);
        if (topCellView != null) {
            Coordinate listCoordinates = LayoutUtil.getScreenRelativePosition(this);
            Coordinate cellCoordinates = LayoutUtil.getScreenRelativePosition(topCellView);
            offset = listCoordinates.y - cellCoordinates.y;
            // E.g. with 3 columns, first visible row 4 scrolled 250 pixels gives 4 * 3 * 1000 +
            // 250 = 12250; encoding a cell index rather than a row keeps the position when the
            // column count changes.
            offset = Math.max(0, Math.min(999, offset));
        }

        return (listScrollPosition * renderColumns * 1000) + offset;
    }

    /**
     * Returns the selection in no guaranteed order; getSelectionOrdered is used where order
     * matters, as for a reorder.
     */
    public Collection<T> getSelection() {
        return selection.getContentUnordered();
    }

    public Collection<T> getSelectionOrdered() {
        return selection.getContentOrdered();
    }

    public int getSelectionSize() {
        return selection.size();
    }

    public boolean isCellSelected(T cell) {
        return selection.contains(cell);
    }

    /**
     * Rebinds rows with the same adapter; the row and cell counts fixed in the adapter are not
     * recounted.
     */
    public void notifyDataUpdate() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Setting the same adapter again makes the ListView drop its recycled rows and rebuild every
     * visible row.
     */
    public void notifyRendererUpdate() {
        setAdapter(getAdapter());
    }

    /**
     * Removes any drag overlays so none outlive the view's window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dragStop();
    }

    /**
     * For 1500 milliseconds after a cell reports selection progress, touches are left to the cell;
     * during a drag every touch is intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (lastSelectionProgressTime != 0 && System.currentTimeMillis() - lastSelectionProgressTime < 1500) {
            // Selection progress has recently occurred ... do not intercept.
            return false;
        }
        if (reorderDragInProgressIndex != -1) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Runs the column logic only when the measured width changes; setColumns and setColumnWidth
     * set renderWidth to -1 to force it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Determine if the column count has changed as a result of the render width (and the column
        // width setting).
        int renderWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (this.renderWidth == renderWidth) {
            return;
        } else {
            this.renderWidth = renderWidth;
        }
        // Captured before the columns change because it is computed from the old column count and
        // the rows still on screen.
        int rollbackScrollPosition = getScrollPosition();
        int previousColumnCount = renderColumns;
        updateRenderColumns();

        // Re-render and restore the scroll position upon column count changes.
        if (previousColumnCount != renderColumns) {
            updateRenderer();
            // A position requested through setScrollPosition takes precedence once, then the
            // pending value is cleared to -1.
            if (pendingScrollPosition == -1) {
                setScrollPositionImpl(rollbackScrollPosition);
            } else {
                setScrollPositionImpl(pendingScrollPosition);
                pendingScrollPosition = -1;
            }
        }
    }

    /**
     * Moves the floating image with the finger, updates the drop indicator, scrolls near the top
     * and bottom edges, and on release ends the drag and reports the reorder.
     */
    private boolean processReorderDragTouchEvent(MotionEvent event) {
        int x = (int) (event.getRawX() - dragOriginX);
        // Clamps x to the horizontal bounds computed at drag start; y is not clamped.
        x = Math.max(dragMinX, Math.min(dragMaxX, x));
        int y = (int) (event.getRawY() - dragOriginY);
        // Drop detection uses the centre of the floating image, not the touch point.
        int dropPosition = getDropPosition(x + dragViewWidth / 2, y + dragViewHeight / 2);
        updateReorderPositionIndicator(dropPosition);
        int h = getHeight();
        switch (event.getAction()) {
        case MotionEvent.ACTION_CANCEL:
            dragStop();
            break;
        case MotionEvent.ACTION_MOVE:
            WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) dragView.getLayoutParams();
            wlp.x = x;
            wlp.y = y;

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(dragView, wlp);

            // Relative y in 0 to 1; the top and bottom tenth of the height trigger scrolling whose
            // speed grows toward the edge, up to a delta of about 10 and a scroll of about 100
            // pixels.
            float ry = Math.min(Math.max(0, event.getY() / h), 1);
            int dragScrollV = 0;
            if (ry < 0.1) {
                dragScrollV = (int)Math.floor(-100 * (0.1 - ry));
            } else if (ry > 0.9) {
                dragScrollV = (int)Math.ceil(100 * (ry - 0.9));
            }
            if (dragScrollV != 0) {
                dragScrollRelative(dragScrollV);
            }
            break;
        case MotionEvent.ACTION_UP:
            // Drag state is copied out first because dragStop clears it.
            T dragCell = this.dragCell;
            int sourceIndex = reorderDragInProgressIndex;
            dragStop();
            Collection<T> dragCells;
            // Matches dragStart: a selected dragged cell moves the ordered selection, otherwise
            // only itself; the drop position may be -1 when released outside the list.
            if (selection.contains(dragCell)) {
                dragCells = selection.getContentOrdered();
            } else {
                dragCells = Collections.singleton(dragCell);
            }
            reorderCell(dragCell, dragCells, sourceIndex, dropPosition);
            break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a drag runs every touch goes to the drag handler; otherwise recent selection
        // progress suppresses list scrolling for 1500 milliseconds.
        if (reorderDragInProgressIndex != -1) {
            return processReorderDragTouchEvent(event);
        } else if (lastSelectionProgressTime != 0 && System.currentTimeMillis() - lastSelectionProgressTime < 1500) {
            // Selection progress has recently occurred ... do not process.
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Removes the indicator overlay if present; no-op otherwise.
     */
    private void removeReorderPositionIndicator() {
        if (reorderPositionIndicator != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(reorderPositionIndicator);
            reorderPositionIndicator = null;
        }
    }

    /**
     * Passes the dragged cell, the cells to move, the source list index and the drop position to
     * the external listener, if set.
     */
    void reorderCell(T cell, Collection<T> cells, int source, int target) {
        if (onReorderListener != null) {
            onReorderListener.onReorder(cell, cells, source, target);
        }
    }

    /**
     * Set the spacing of cells in this DataView, both horizontally and vertically.
     * For more granular control, @see setCellSpacingVertical
     * and @see setCellSpacingHorizontal.
     * 
     * @param cellSpacing The spacing, in pixels.
     */
    public void setCellSpacing(int cellSpacing) {
        cellSpacingVertical = cellSpacing;
        cellSpacingHorizontal = cellSpacing;
    }

    /**
     * Set the horizontal cell spacing for this DataView.
     * 
     * @param cellSpacingHorizontal The spacing, in pixels.
     */
    public void setCellSpacingHorizontal(int cellSpacingHorizontal) {
        this.cellSpacingHorizontal = cellSpacingHorizontal;
    }

    /**
     * Set the vertical cell spacing for this DataView.
     * 
     * @param cellSpacingVertical The spacing, in pixels.
     */
    public void setCellSpacingVertical(int cellSpacingVertical) {
        this.cellSpacingVertical = cellSpacingVertical;
    }

    /**
     * Uses the same count in both orientations.
     */
    public void setColumns(int columns) {
        setColumns(columns, columns);
    }

    /**
     * A value of -1 for an orientation means the count is computed from the column width.
     */
    public void setColumns(int portraitMode, int landscapeMode) {
        // Unchanged settings return early so no layout pass is requested.
        if (this.portraitColumns == portraitMode && this.landscapeColumns == landscapeMode) {
            return;
        }
        this.portraitColumns = portraitMode;
        this.landscapeColumns = landscapeMode;
        // Current render width is no longer relevant when forced column configurations change.
        // A new layout pass runs onMeasure, which applies the new count.
        renderWidth = -1;
        requestLayout();
    }

    /**
     * Set the column width used for automatic column calculation in this DataView.
     * 
     * @param columnWidth The desired column width, in scaled pixels.
     * @return <code>true</code> iff the number of columns will change.
     */
    public boolean setColumnWidth(int columnWidth) {
        // Stores the width even when the count stays the same, so it applies at the next automatic
        // calculation.
        this.columnWidth = columnWidth;

        // Computed against the last measured width, so before the first measure it may not match
        // the final result.
        int futureRenderColumns = getRenderColumnCount(columnWidth);
        if (renderColumns == futureRenderColumns) {
            return false;
        }

        // A new width switches both orientations back to automatic counts.
        portraitColumns = -1;
        landscapeColumns = -1;
        renderWidth = -1;
        requestLayout();
        return true;
    }

    /**
     * Divider settings are read when rows are built and drawn, so existing rows keep their
     * reserved margins until rebuilt.
     */
    public void setGridDividerColor(int dividerColor) {
        setGridDivider(dividerState.size, dividerColor);
    }

    /**
     * Set the 'grid line' divider thickness.
     * 
     * @param dividerSize The thickness of the 'grid line' divider, in pixels.
     */
    public void setGridDividerSize(int dividerSize) {
        setGridDivider(dividerSize, dividerState.color);
    }

    /**
     * Set the 'grid line' dimension and color attributes for the DataView.
     * 
     * @param dividerSize The thickness of the 'grid line' divider, in pixels.
     * @param dividerColor The ARGB color value for the 'grid line' divider.
     */
    public void setGridDivider(int dividerSize, int dividerColor) {
        dividerState.color = dividerColor;
        dividerState.size = dividerSize;
    }

    /**
     * Set the default background drawable, displayed in each cell.
     * 
     * @param defaultBackground The default background drawable.
     */
    public void setDefaultBackgroundDrawable(Drawable defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    /**
     * A resource id of 0 clears the drawable.
     */
    public void setDefaultBackgroundResource(int id) {
        setDefaultBackgroundDrawable(id == 0 ? null : getResources().getDrawable(id));
    }

    /**
     * Read by updateRenderer, so it takes effect on the next adapter rebuild.
     */
    public void setFastScrollMinimumRowCount(int fastScrollMinimumRowCount) {
        this.fastScrollMinimumRowCount = fastScrollMinimumRowCount;
    }

    /**
     * Registers the specified listener to receive notification of cell actions.
     */
    public void setOnActionListener(OnActionListener<T> listener) {
        this.onActionListener = listener;
    }

    public void setOnReorderListener(OnReorderListener<T> onReorderListener) {
        this.onReorderListener = onReorderListener;
    }

    public void setOnSelectionContextListener(OnSelectionContextListener<T> onSelectionContext) {
        this.onSelectionContextListener = onSelectionContext;
    }

    /**
     * Sets the listener which will be notified of selection changes in a DataView of type T.
     *
     * @param onSelectListener The listener which will be notified of selection changes in a DataView of type T
     */
    public void setOnSelectListener(OnSelectListener<T> onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Set the CellRenderer responsible for generating CellViews for the data view.
     *
     * @param renderer The CellRenderer responsible for generating CellViews for the data view
     */
    public void setRenderer(CellRenderer<T> renderer) {
        setRenderer(renderer, null);
    }

    /**
     * @param renderer The CellRenderer responsible for generating CellViews for the data view
     * @param headerView A view which will be displayed in the first position of the list, above all cell views, and
     *            thereby subject to common scrollable list characteristics.
     */
    public void setRenderer(CellRenderer<T> renderer, View headerView) {
        if (this.renderer != null && this.renderer != renderer) {
            this.renderer.dispose();
        }
        this.renderer = renderer;
        this.headerView = headerView;
        updateRenderer();
    }

    /**
     * Padding in pixels applied to rows built afterwards.
     */
    public void setRowPadding(int left, int top, int right, int bottom) {
        rowPaddingLeft = left;
        rowPaddingTop = top;
        rowPaddingRight = right;
        rowPaddingBottom = bottom;
    }

    /**
     * Applied now and also stored so onMeasure can apply it again after the next column count
     * change.
     */
    public void setScrollPosition(int scrollPosition) {
        setScrollPositionImpl(scrollPosition);
        pendingScrollPosition = scrollPosition;
    }

    /**
     * Decodes a value from getScrollPosition using the current column count.
     */
    final protected void setScrollPositionImpl(int scrollPosition) {
        // E.g. 12250 with 2 columns gives 12250 / 2 = 6125, then 6, the row starting at cell 12;
        // the offset 250 scrolls that row up 250 pixels.
        int screenPosition = (scrollPosition / getColumns()) / 1000;
        int offset = scrollPosition % 1000;
        setSelectionFromTop(screenPosition, -(offset));
    }

    public void setSelectedBackgroundDrawable(Drawable selectedBackground) {
        this.selectedBackground = selectedBackground;
    }

    public void setSelectedBackgroundResource(int id) {
        setSelectedBackgroundDrawable(id == 0 ? null : getResources().getDrawable(id));
    }

    public void setSelectedOverlayDrawable(Drawable selectedOverlay) {
        this.selectedOverlay = selectedOverlay;
    }

    public void setSelectedOverlayResource(int id) {
        setSelectedOverlayDrawable(id == 0 ? null : getResources().getDrawable(id));
    }

    /**
     * Set the selection state of a cell.
     * Although the specified cell need not presently be rendered on-screen, if it is, its displayed selection state
     * will be updated.
     * 
     * @param cell The cell to select or de-select.
     * @param selected True if the cell should be made selected, false if de-selected.
     */
    public void setCellSelected(T cell, boolean selected) {
        // Nothing happens when the cell already has the requested state, so no redundant updates
        // run.
        if (isCellSelected(cell) == selected) {
            return;
        }

        if (selected) {
            selection.add(cell);
        } else {
            selection.remove(cell);
        }

        // Looks for a view tagged with the cell value; if it is a CellView on screen, its
        // displayed state follows.
        View v = findViewWithTag(cell);
        if (v != null && v instanceof CellView<?>) {
            ((CellView<?>) v).setCellSelected(selected);
        }
    }

    /**
     * Applied to the last row only, when rows are built.
     */
    public void setMarginBottom(int marginb) {
        this.marginBottom = marginb;
    }

    public void setMarginTop(int margint) {
        this.marginTop = margint;
    }

    /**
     * Replaces the whole selection; invalidateViews redraws rows so getView reapplies selected
     * states.
     */
    public void setSelection(Collection<T> cells) {
        selection.set(cells);
        invalidateViews();
    }

    /**
     * Applied to cells as rows are built.
     */
    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    /**
     * Read by getItemViewType and getView; with reuse off every bind builds a new row.
     */
    public void setViewReuseEnabled(boolean enabled) {
        this.viewReuseEnabled = enabled;
    }

    /**
     * Picks the forced count for the current orientation, or computes one from the column width
     * when it is -1.
     */
    private void updateRenderColumns() {
        int orientation = getResources().getConfiguration().orientation;
        int colCount;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            colCount = landscapeColumns;
        } else {
            colCount = portraitColumns;
        }
        if (colCount == -1) {
            renderColumns = getRenderColumnCount(columnWidth);
        } else {
            renderColumns = colCount;
        }
    }

    /**
     * Does nothing until both a renderer and a column count exist; before the first measure
     * renderColumns is 0, so onMeasure then builds the adapter once the count is known.
     */
    private void updateRenderer() {
        if (renderer == null || renderColumns == 0) {
            return;
        }
        adapter = new CellListAdapter(renderer, renderColumns, headerView);
        setAdapter(adapter);
        // Fast scroll is always on from platform level 14; below that only for lists longer than
        // the minimum row count.
        setFastScrollEnabled(AndroidEnvironment.SDK >= 14 || adapter.getCount() > fastScrollMinimumRowCount);
    }

    /**
     * Shows, moves or removes the overlay bar at the drop position.
     */
    private void updateReorderPositionIndicator(int dropPosition) {
        Context context = getContext();

        // Determine the cell which indicates the reorder position.
        CellView<T> dropCellView;

        // Whether to render the indicator bar at the bottom of the cell rather than the top.
        boolean dragOnBottom = false;
        dropCellView = getCellView(dropPosition);
        // With no cell at the drop position, such as one past the end, the bar goes below the
        // previous cell instead.
        if (dropCellView == null && dropPosition > 0) {
            dragOnBottom = true;
            dropCellView = getCellView(dropPosition - 1);
        }

        if (dropCellView == null) {
            // No cell at the drop position.
            removeReorderPositionIndicator();
        } else {
            // The overlay is created and added once, then only repositioned through
            // updateViewLayout.
            boolean created = reorderPositionIndicator == null;
            WindowManager.LayoutParams wlp;
            if (created) {
                reorderPositionIndicator = new ReorderPositionIndicator();
                reorderPositionIndicator.setMinimumWidth(getWidth());
                reorderPositionIndicator.setMinimumHeight(reorderPositionIndicatorSize);
                wlp = new WindowManager.LayoutParams();
                wlp.gravity = Gravity.TOP | Gravity.LEFT;
                wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wlp.flags = OVERLAY_WINDOW_PARAMS_FLAGS;
                wlp.format = PixelFormat.TRANSLUCENT;
                wlp.windowAnimations = 0;
            } else {
                wlp = (WindowManager.LayoutParams) reorderPositionIndicator.getLayoutParams();
            }
            Coordinate dcv = LayoutUtil.getScreenRelativePosition(dropCellView);
            wlp.x = dcv.x;
            // The bar is centred on the cell's top edge, e.g. a size of 8 places it 4 pixels
            // above.
            wlp.y = dcv.y - reorderPositionIndicatorSize / 2;
            if (dragOnBottom) {
                wlp.y += dropCellView.getHeight();
            }

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (created) {
                windowManager.addView(reorderPositionIndicator, wlp);
            } else {
                windowManager.updateViewLayout(reorderPositionIndicator, wlp);
            }
        }
    }

    /**
     * Receives the cell dragged, the cells to move in order, the dragged cell's list index and the
     * drop index; the drop index is -1 when released outside the list.
     */
    public interface OnReorderListener<T> {
        public void onReorder(T clickedCell, Collection<T> cells, int source, int target);
    }

    /**
     * Receives the cells a context request applies to: the whole selection or a single cell.
     */
    public interface OnSelectionContextListener<T> {
        public void onSelectionContext(Collection<T> selection);
    }

    /*****************************************************************************/
    // Listener definitions
    // 

    /**
     * The context listener which this DataView instance itself registers with all rendered CellView instances.
     * It determines the cells the context applies to and notifies the external OnSelectionContextListener.
     */
    private OnContextListener<T> cellContextListener = new OnContextListener<T>() {

        @Override
        public void onContext(T cell) {
            Collection<T> target = null;
            // A context request on a selected cell targets the whole selection; on any other cell
            // the selection is cleared and only that cell is targeted.
            if (selection.contains(cell)) {
                target = getSelection();
            } else {
                if (selection.size() > 0) {
                    setSelection(null);
                }
                target = Collections.singleton(cell);
            }
            if (onSelectionContextListener != null) {
                onSelectionContextListener.onSelectionContext(target);
            }
        }
    };

    /**
     * The action listener which this DataView instance itself registers with all rendered CellView instances.
     * It passes actions on to the external OnActionListener instance.
     */
    private OnActionListener<T> cellActionListener = new OnActionListener<T>() {

        // Guards the processing flag, which cells may set from their own callbacks.
        private final Object lock = new Object();
        private boolean processing;

        @Override
        public void onAction(final T cell) {
            synchronized (lock) {
                // While an action waits to run on the handler, later actions are dropped, so
                // repeated taps produce one action.
                if (processing) {
                    // Ignore actions while a previous one is still pending.
                    return;
                }
                processing = true;
            }

            // The action runs later on the view's handler thread, and the flag is cleared only
            // after it has run.
            getHandler().post(() -> {
                doAction(cell);
                synchronized (lock) {
                    processing = false;
                }
            });
        }
    };

    /**
     * Records when a cell starts a selection gesture; the touch methods read this time to keep the
     * list from taking over for 1500 milliseconds.
     */
    private CellView.OnSelectProgressListener cellSelectProgressListener = new CellView.OnSelectProgressListener() {

        @Override
        public void onSelectStart() {
            lastSelectionProgressTime = System.currentTimeMillis();
        }

        @Override
        public void onSelectStop() {
            lastSelectionProgressTime = 0;
        }
    };

    /**
     * Keeps the shared selection in step with cell changes, then notifies the external listener.
     */
    private OnSelectListener<T> cellSelectListener = new OnSelectListener<T>() {

        @Override
        public void onSelect(T cell, boolean selected) {
            if (selected) {
                selection.add(cell);
            } else {
                selection.remove(cell);
            }

            if (onSelectListener != null) {
                onSelectListener.onSelect(cell, selected);
            }
        }
    };

}
