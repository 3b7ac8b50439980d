/*
 * Holds a set of selected items in insertion order. Every method is synchronized on the instance,
 * so threads can share one selection. The getters return copies, and adding an item already
 * present keeps it at its first position.
 */
package nextapp.maui.ui;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class Selection<T> {
    private LinkedHashSet<T> content;

    public Selection() {
        content = new LinkedHashSet<T>();
    }
    
    public synchronized void add(T node) {
        content.add(node);
    }

    public synchronized void clear() {
        content.clear();
    }

    public synchronized boolean contains(T node) {
        return content.contains(node);
    }

    public synchronized Collection<T> getContentOrdered() {
        // Returns a copy, so callers can iterate without the lock and later changes do not reach
        // the returned collection.
        return new LinkedHashSet<T>(content);
    }
    
    public synchronized Collection<T> getContentUnordered() {
        // A HashSet copy that drops insertion order.
        return new HashSet<T>(content);
    }
    
    public synchronized void remove(T node) {
        content.remove(node);
    }

    public synchronized void removeAll(Collection<T> removedNodes) {
        content.removeAll(removedNodes);
    }

    /**
     * A null argument just clears the selection; the new items replace the old ones in their
     * iteration order.
     */
    public synchronized void set(Collection<T> newSelection) {
        content.clear();
        if (newSelection != null) {
            content.addAll(newSelection);
        }
    }

    /**
     * Array version of set: null clears, and repeated elements are kept once at their first
     * position.
     */
    public synchronized void set(T[] newSelection) {
        content.clear();
        if (newSelection != null) {
            for (T node : newSelection) {
                content.add(node);
            }
        }
    }
    
    public synchronized int size() {
        return content.size();
    }
}
