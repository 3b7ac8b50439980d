package nextapp.atlas.model;

import android.net.TrafficStats;
import android.os.Process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loading figures for one page: the resources requested and blocked, the load time, the time
 * spent in content filters and the traffic of the application while the page was shown. Resources
 * are added from both the UI thread and the WebView's network thread.
 */
public class Metrics implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nanoseconds spent in content filters.
     */
    public long filterTime;

    private final long startTime;
    private final long rxStart;
    private final long txStart;

    private final List<String> resourceList;
    private final Set<String> resourceSet;
    private final Set<String> filteredResourceSet;
    private int resourceCount;
    private int filteredResourceCount;
    private int initialResourceCount = -1;
    private int initialFilteredResourceCount = -1;
    private long loadTime = -1;
    private boolean finished;

    /**
     * Traffic at the time this copy was made; only used by copies.
     */
    private final boolean snapshot;
    private final long rxEnd;
    private final long txEnd;

    public Metrics() {
        startTime = System.currentTimeMillis();
        int uid = Process.myUid();
        rxStart = TrafficStats.getUidRxBytes(uid);
        txStart = TrafficStats.getUidTxBytes(uid);
        resourceList = new ArrayList<String>();
        resourceSet = new HashSet<String>();
        filteredResourceSet = new HashSet<String>();
        snapshot = false;
        rxEnd = 0;
        txEnd = 0;
    }

    /**
     * Copies the figures of a live instance. The copy's traffic is fixed at the time of copying.
     */
    Metrics(Metrics source) {
        synchronized (source) {
            filterTime = source.filterTime;
            startTime = source.startTime;
            rxStart = source.rxStart;
            txStart = source.txStart;
            resourceList = new ArrayList<String>(source.resourceList);
            resourceSet = new HashSet<String>(source.resourceSet);
            filteredResourceSet = new HashSet<String>(source.filteredResourceSet);
            resourceCount = source.resourceCount;
            filteredResourceCount = source.filteredResourceCount;
            initialResourceCount = source.initialResourceCount;
            initialFilteredResourceCount = source.initialFilteredResourceCount;
            loadTime = source.loadTime;
            finished = source.finished;
            snapshot = true;
            rxEnd = source.getCurrentRx();
            txEnd = source.getCurrentTx();
        }
    }

    /**
     * Records a requested resource; filtered is true when a content filter blocked it. Each URL
     * appears once in the resource list, but every call is counted.
     */
    public synchronized void addResource(String url, boolean filtered) {
        if (filtered) {
            ++filteredResourceCount;
            filteredResourceSet.add(url);
        } else {
            ++resourceCount;
        }
        if (resourceSet.add(url)) {
            resourceList.add(url);
        }
    }

    /**
     * Marks the end of the initial page load, fixing the initial counts and the load time. Later
     * calls change nothing.
     */
    public synchronized void finish() {
        if (finished) {
            return;
        }
        finished = true;
        initialResourceCount = resourceCount;
        initialFilteredResourceCount = filteredResourceCount;
        loadTime = System.currentTimeMillis() - startTime;
    }

    private long getCurrentRx() {
        return snapshot ? rxEnd : TrafficStats.getUidRxBytes(Process.myUid());
    }

    private long getCurrentTx() {
        return snapshot ? txEnd : TrafficStats.getUidTxBytes(Process.myUid());
    }

    public synchronized int getFilteredResourceCount() {
        return filteredResourceCount;
    }

    /**
     * Blocked resources counted up to finish(), or -1 before it.
     */
    public synchronized int getInitialFilteredResourceCount() {
        return initialFilteredResourceCount;
    }

    /**
     * Loaded resources counted up to finish(), or -1 before it.
     */
    public synchronized int getInitialResourceCount() {
        return initialResourceCount;
    }

    /**
     * Milliseconds from creation to finish(), or -1 before it.
     */
    public synchronized long getLoadTime() {
        return loadTime;
    }

    public synchronized int getResourceCount() {
        return resourceCount;
    }

    public synchronized int getResourceListSize() {
        return resourceList.size();
    }

    public synchronized String getResourceListUrl(int index) {
        return resourceList.get(index);
    }

    /**
     * Bytes received by the application since this instance was created.
     */
    public long getRx() {
        return getCurrentRx() - rxStart;
    }

    /**
     * Bytes sent by the application since this instance was created.
     */
    public long getTx() {
        return getCurrentTx() - txStart;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean isResourceFiltered(String url) {
        return filteredResourceSet.contains(url);
    }
}
