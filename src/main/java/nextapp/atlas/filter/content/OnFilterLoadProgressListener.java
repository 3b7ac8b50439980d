/*
 * Receives progress reports during filter loading, keyed by source.
 */
package nextapp.atlas.filter.content;

public interface OnFilterLoadProgressListener {
    public void onFilterLoadProgress(String source, long progress, int target);
}
