/*
 * Presents several component adapters as one list adapter. The constructor records each
 * component's item count and the global position where its items start. getItem, getItemId and
 * getView find the component that owns a position, subtract that component's start and delegate to
 * it. The total and start positions are fixed at construction, so components should not change
 * size later. dispose flags the adapter and disposes every component, and from then on lookups
 * return placeholders. CursorComponentAdapter wraps a Cursor; it moves to the row before calling
 * the subclass's view method and logs database errors instead of throwing them.
 */
package nextapp.maui.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.StaleDataException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MultiAdapter extends BaseAdapter {

    public interface ComponentAdapter {
        
        void dispose();
        
        int getCount();
        
        Object getItem(int position);
        
        long getItemId(int position);

        View getView(int position, View convertView, ViewGroup parent);
    }
    
    public static abstract class CursorComponentAdapter implements ComponentAdapter {
        private final Context context;
        private final Cursor cursor;
        /**
         * Counted once at construction; it stays 0 when the cursor is null or counting threw one
         * of the caught errors.
         */
        private final int count;
        
        public CursorComponentAdapter(Context context, Cursor cursor) {
            this.context = context;
            this.cursor = cursor;
            int count = 0;
            if (cursor != null) {
                try {
                    count = cursor.getCount();
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.e("nextapp.atlas", "Database error.", e);
                } catch (SQLException e) {
                    Log.e("nextapp.atlas", "Database error.", e);
                } catch (StaleDataException e) {
                    Log.e("nextapp.atlas", "Database error.", e);
                }
            }
            this.count = count;
        }
        
        @Override
        public void dispose() {
            if (cursor != null) {
                try {
                    // The isClosed check lets dispose run more than once without closing the
                    // cursor twice.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.e("nextapp.atlas", "Database error.", e);
                } catch (SQLException e) {
                    Log.e("nextapp.atlas", "Database error.", e);
                } catch (StaleDataException e) {
                    Log.e("nextapp.atlas", "Database error.", e);
                }
            }
        }
        
        @Override
        public int getCount() {
            return count;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // The cursor is moved first so the subclass reads the row for this position; if
                // the move fails, a blank view is returned.
                if (cursor.moveToPosition(position)) {
                    return getView(position, convertView, parent, cursor);
                }
            } catch (CursorIndexOutOfBoundsException e) { 
                Log.e("nextapp.atlas", "Database error.", e);
            } catch (SQLException e) {
                Log.e("nextapp.atlas", "Database error.", e);
            } catch (StaleDataException e) {
                Log.e("nextapp.atlas", "Database error.", e);
            }
            // A blank View rather than null, so the list still gets a view after a failed move or
            // a database error.
            return new View(context);
        }
        
        public abstract View getView(int position, View convertView, ViewGroup parent, Cursor cursor);
    }
    
    private boolean disposed = false;
    
    private final Context context;
    private final int count;
    private final List<ComponentAdapter> componentAdapterList;
    /**
     * startIndices[i] holds the total count of all components before i; counts 3, 0 and 5 give 0,
     * 3 and 3.
     */
    private final int[] startIndices;
    
    public MultiAdapter(Context context, Collection<ComponentAdapter> adapters) {
        List<ComponentAdapter> list = new ArrayList<ComponentAdapter>(adapters.size());
        startIndices = new int[adapters.size()];
        int index = 0;
        int count = 0;
        // The collection's iteration order sets the order of items in the combined list.
        for (ComponentAdapter adapter : adapters) {
            list.add(adapter);
            startIndices[index] = count;
            count += adapter.getCount();
            ++index;
        }
        this.context = context;
        this.count = count;
        componentAdapterList = Collections.unmodifiableList(list);
    }

    public void dispose() {
        // The flag is set before the components are disposed, so the getters stop reaching into
        // disposed components.
        disposed = true;
        for (ComponentAdapter adapter : componentAdapterList) {
            adapter.dispose();
        }
    }

    @Override
    public int getCount() {
        return count;
    }
    
    private int getComponentAdapterIndex(int position) {
        int index = 0;
        for (ComponentAdapter adapter : componentAdapterList) {
            // Scans for the first component whose end is past the position; empty components are
            // skipped because their end equals their start. With counts 3, 0 and 5, position 3
            // maps to component 2 at local position 0.
            if (position < startIndices[index] + adapter.getCount()) {
                return index;
            }
            ++index;
        }
        Log.e("nextapp.atlas", "Internal error in MultiCellRenderer; invalid component adapter index for position: " + position);
        // Reached for positions at or beyond the combined total.
        return -1;
    }
    
    @Override
    public Object getItem(int position) {
        if (disposed) {
            return null;
        }
        
        int componentAdapterIndex = getComponentAdapterIndex(position);
        if (componentAdapterIndex == -1) {
            // For an unmapped position this returns the boxed Integer -1 as the item, not null.
            return -1;
        }
        int startIndex = startIndices[componentAdapterIndex];
        ComponentAdapter adapter = componentAdapterList.get(componentAdapterIndex);
        return adapter.getItem(position - startIndex);
    }

    @Override
    public long getItemId(int position) {
        if (disposed) {
            // After dispose, and for positions no component owns, the id is -1.
            return -1;
        }
        
        int componentAdapterIndex = getComponentAdapterIndex(position);
        if (componentAdapterIndex == -1) {
            return -1;
        }
        int startIndex = startIndices[componentAdapterIndex];
        ComponentAdapter adapter = componentAdapterList.get(componentAdapterIndex);
        return adapter.getItemId(position - startIndex);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (disposed) {
            // Placeholder views keep the list working after dispose or for unmapped positions.
            return new View(context);
        }
        
        int componentAdapterIndex = getComponentAdapterIndex(position);
        if (componentAdapterIndex == -1) {
            return new View(context);
        }
        int startIndex = startIndices[componentAdapterIndex];
        ComponentAdapter adapter = componentAdapterList.get(componentAdapterIndex);
        return adapter.getView(position - startIndex, convertView, parent);
    }
}
