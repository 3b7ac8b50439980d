package nextapp.maui.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of bounded size which drops its least recently used entry when full. All methods are
 * synchronized, so one instance may be shared between threads.
 */
public class CacheMap<K, V> {

    private final LinkedHashMap<K, V> map;

    public CacheMap(final int maxSize) {
        // Access order makes iteration start with the least recently used entry.
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * Returns null when the key is absent.
     */
    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }
}
