package nextapp.maui.ui.dataview;

/**
 * Supplies and fills CellView instances. Per its contract, clear runs before update on a recycled
 * view, and getCount bounds the indexes passed to update.
 */
public interface CellRenderer<T> {

    /**
     * Clear any state from a view prior to update.
     *
     * @param view The view to clear.
     */
    void clear(CellView<T> view);

    /**
     * Create a new view to be used as a destination for cell data.
     */
    CellView<T> create();

    /**
     * Dispose of the cell renderer.
     */
    void dispose();

    /**
     * Dispose all additional resources held by a view.
     *
     * @param view The view to dispose.
     */
    void dispose(CellView<T> view);

    /**
     * Get the number of items to display.
     *
     * @return The number of items to display.
     */
    int getCount();

    /**
     * Update a recycled view with new data.
     *
     * @param index The index of the CellView relative to the ListView.
     * @param view The view to be updated.
     */
    void update(int index, CellView<T> view);
}
