package nextapp.maui.ui.dataview;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.StaleDataException;
import android.util.Log;

/**
 * Renders cells using information contained in {@link Cursor}s.
 * 
 * @param <T> The cell content type.
 */
public abstract class CursorCellRenderer<T> implements CellRenderer<T> {
    /**
     * The cursor is owned by this renderer and is closed in dispose().
     */
    private final Cursor cursor;
    /**
     * This is read once in the constructor, so later changes to the cursor's row count do not
     * change getCount().
     */
    private final int cursorCount;
    /**
     * Custom cells take positions 0 to customCellCount - 1, and cursor rows follow them.
     */
    private final int customCellCount;
    private boolean destroyed;

    /**
     * Update a cell using information contained within a database cursor.
     * 
     * @param position The position within the cursor.
     * @param cellView The cell.
     * @param cursor The cursor.
     */
    public abstract void update(int position, CellView<T> cellView, Cursor cursor);

    /**
     * Create a new CursorCellRenderer for a {@link Cursor}. When done, the Cursor will be closed.
     * 
     * @param cursor The cursor.
     */
    public CursorCellRenderer(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Create a new CursorCellRenderer for a {@link Cursor}. When done, the Cursor will be closed.
     * 
     * @param cursor The cursor. May be null, in which case only custom cells will be rendered.
     * @param customCellCount The number of custom cells.
     */
    public CursorCellRenderer(Cursor cursor, int customCellCount) {
        super();
        this.cursor = cursor;
        this.customCellCount = customCellCount;

        // Fetch the cursor count once, up front.
        int tCursorCount = 0;
        if (cursor != null) {
            // If getCount() throws one of these database exceptions, the count stays 0 and only
            // custom cells are rendered.
            try {
                tCursorCount = cursor.getCount();
            } catch (CursorIndexOutOfBoundsException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            } catch (SQLException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            } catch (StaleDataException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            }
        }
        this.cursorCount = tCursorCount;
    }

    @Override
    public void dispose() {
        // This is set before the cursor is closed, so later update() calls return early and never
        // touch the closed cursor.
        destroyed = true;
        if (cursor != null) {
            try {
                // The isClosed() check lets dispose() run more than once without closing the
                // cursor twice.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (CursorIndexOutOfBoundsException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            } catch (SQLException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            } catch (StaleDataException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            }
        }
    }

    @Override
    public void dispose(CellView<T> cellView) {
    }

    @Override
    public int getCount() {
        // With 2 custom cells and a 5-row cursor, this returns 7.
        return cursorCount + customCellCount;
    }

    /**
     * Update a custom cell.
     * 
     * @param customIndex The index of the custom cell.
     * @param cellView The cell to update.
     */
    public void updateCustom(int customIndex, CellView<T> cellView) {
        // Subclass implementation here, if appropriate.
    }
    
    @Override
    public final void update(int position, CellView<T> cellView) {
        if (destroyed) {
            return;
        }
        
        // Only these three database exceptions are caught and logged here. Any other exception
        // reaches the caller.
        try {
            if (position >= customCellCount) {
                // With 2 custom cells, position 3 maps to cursor row 1.
                int cursorIndex = position - customCellCount;
                if (cursor.moveToPosition(cursorIndex)) {
                    update(cursorIndex, cellView, cursor);
                } else {
                    // The cell is cleared when the row cannot be reached, so it does not keep its
                    // earlier content.
                    clear(cellView);
                }
            } else {
                updateCustom(position, cellView);
            }
        } catch (CursorIndexOutOfBoundsException ex) {
            Log.e("nextapp.atlas", "Database error.", ex);
        } catch (SQLException ex) {
            Log.e("nextapp.atlas", "Database error.", ex);
        } catch (StaleDataException ex) {
            Log.e("nextapp.atlas", "Database error.", ex);
        }
    }
}
