/*
 * Decides whether a resource request is allowed, and reports filter metadata.
 */
package nextapp.atlas.filter.content;

public interface ContentFilter {
    boolean allow(String uri, String origin, int resourceType);
    String getName();
    int getRuleCount();
    long getLastUpdateTime();
}
