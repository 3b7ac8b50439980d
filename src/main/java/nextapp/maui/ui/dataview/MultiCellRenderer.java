package nextapp.maui.ui.dataview;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.StaleDataException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * CellRenderer which can accept one or more {@link DataSource}s. This is useful for combining multiple cellGroup lists
 * into a single view.
 * 
 * @param <T> The cell content type.
 */
public abstract class MultiCellRenderer<T> implements CellRenderer<T> {
    /**
     * startIndices[i] is the overall position of the first item of data source i. With source
     * counts 3, 0 and 5 this is [0, 3, 3] and count is 8.
     */
    private final int[] startIndices;
    private final List<DataSource<T>> dataSources;
    /**
     * The total is summed from each source's getCount() at construction. Later count changes are
     * not reflected here.
     */
    private final int count;
    private boolean destroyed = false;

    /**
     * Create a new multi-source CellRenderer.
     * 
     * @param dataSources The DataSources to source cellGroup data from.
     */
    public MultiCellRenderer(Collection<DataSource<T>> dataSources) {
        super();

        // The sources are copied in the collection's iteration order, which sets their display
        // order. Later changes to the passed collection do not affect this renderer.
        List<DataSource<T>> tDataSources = new ArrayList<DataSource<T>>(dataSources.size());
        startIndices = new int[dataSources.size()];

        int index = 0;
        int tCount = 0;
        for (DataSource<T> dataSource : dataSources) {
            tDataSources.add(dataSource);
            // The start index is recorded before this source's count is added, so each entry holds
            // the sum of all earlier counts.
            startIndices[index] = tCount;
            tCount += dataSource.getCount();
            ++index;
        }
        count = tCount;
        this.dataSources = Collections.unmodifiableList(tDataSources);
    }

    @Override
    public void dispose() {
        // This is set first, so update() stops rendering before the sources release their
        // resources.
        destroyed = true;
        for (DataSource<T> dataSource : dataSources) {
            dataSource.destroy();
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * A linear scan that returns the first source whose range contains the position. A source with
     * 0 items is always skipped. With counts 3, 0 and 5, position 4 gives index 2. Returns -1 when
     * the position is at or past the total count.
     */
    private int getDataSourceIndex(int position) {
        int dataSourceIndex = 0;

        for (DataSource<T> dataSource : dataSources) {
            int startIndex = startIndices[dataSourceIndex];

            if (position < startIndex + dataSource.getCount()) {
                return dataSourceIndex;
            } else {
                ++dataSourceIndex;
            }
        }

        return -1;
    }

    @Override
    public final void update(int position, CellView<T> cellView) {
        if (destroyed) {
            return;
        }
        
        int dataSourceIndex = getDataSourceIndex(position);
        // An unmatched position is logged and the cell is left unchanged.
        if (dataSourceIndex == -1) {
            Log.e("nextapp.atlas", "Internal error in MultiCellRenderer; invalid data" + " source index for position: " + position);
            return;
        }

        int startIndex = startIndices[dataSourceIndex];
        DataSource<T> dataSource = dataSources.get(dataSourceIndex);
        // The source receives a position relative to its own range. For example, 4 - 3 = 1.
        dataSource.update(position - startIndex, cellView);
    }

    /**
     * Renders a single block of items from an Android {@link Cursor}.
     * 
     * @param <T> The cell content type.
     */
    public static abstract class CursorData<T> implements DataSource<T> {
        /**
         * This data source owns the cursor and closes it in destroy().
         */
        private final Cursor cursor;
        private final int count;

        public CursorData(Cursor cursor) {
            super();
            this.cursor = cursor;

            // Fetch the cursor count once, up front.
            int tCount = 0;
            // A null cursor, or one whose getCount() fails, contributes no positions.
            if (cursor != null) {
                try {
                    tCount = cursor.getCount();
                } catch (CursorIndexOutOfBoundsException ex) {
                    Log.e("nextapp.atlas", "Database error.", ex);
                } catch (SQLException ex) {
                    Log.e("nextapp.atlas", "Database error.", ex);
                } catch (StaleDataException ex) {
                    Log.e("nextapp.atlas", "Database error.", ex);
                }
            }
            this.count = tCount;
        }

        @Override
        public void destroy() {
            if (cursor != null) {
                try {
                    // The isClosed() check makes repeated destroy() calls harmless.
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
        public int getCount() {
            return count;
        }

        @Override
        public final void update(int cursorIndex, CellView<T> cellView) {
            try {
                // If the move fails, the cell is left as it was and is not cleared.
                if (cursor.moveToPosition(cursorIndex)) {
                    update(cursorIndex, cellView, cursor);
                }
            } catch (CursorIndexOutOfBoundsException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            } catch (SQLException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            } catch (StaleDataException ex) {
                Log.e("nextapp.atlas", "Database error.", ex);
            }
        }

        /**
         * Update a cell with cursor data.
         * 
         * @param cursorIndex The index of the cursor. There is no need to call cursor.moveToPosition() before rendering, this method will not even be called if
         *            it cannot be successfully moved to the requested position.
         * @param cellView The CellView to update.
         * @param cursor The Cursor
         */
        public abstract void update(int cursorIndex, CellView<T> cellView, Cursor cursor);
    }

    /**
     * A data source for a {@link MultiCellRenderer}.
     * 
     * @param <T> The cell content type.
     */
    public static interface DataSource<T> {
        /**
         * Free any resources allocated, if appropriate.
         */
        public void destroy();

        /**
         * @return The number of cellGroup items provided by this source.
         */
        public int getCount();

        /**
         * Clear a cell's contents.
         * 
         * @param cellView The cell.
         */
        public void clear(CellView<T> cellView);

        /**
         * Update a cell with data from this data source.
         * 
         * @param position The relative position of the cell within the extents of this data source. For example, for first position requested, this method will be
         *            called with a position of 0.
         * @param cellView The cell to update.
         */
        public void update(int position, CellView<T> cellView);
    }
}
