/*
 * Captures one visited page for history, stamping the time at construction and deriving its site
 * from the URL through HostUtil.getSite.
 */
package nextapp.atlas.data.history;

import nextapp.atlas.util.HostUtil;

public class HistoryEntry {
    public final long time;
    public final String url;
    public final String title;
    public final String site;
    public final long windowId;
    
    public HistoryEntry(String url, String title, long windowId) {
        this.url = url;
        this.title = title;
        this.windowId = windowId;
        
        time = System.currentTimeMillis();
        site = HostUtil.getSite(url);
    }
}
