package nextapp.atlas.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nextapp.atlas.Experience;
import nextapp.atlas.data.site.SiteData;
import nextapp.atlas.filter.content.ContentFilter;
import nextapp.atlas.filter.content.ContentFilterFactory;

/**
 * A snapshot of a window's page, its settings, load metrics and the content filters in use, taken
 * to be shown by the page detail screen.
 */
public class PageDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The figures of one loaded content filter.
     */
    public static class FilterDetail implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String filterName;
        public final int filterRuleCount;
        public final long filterLastUpdate;

        private FilterDetail(ContentFilter filter) {
            filterName = filter.getName();
            filterRuleCount = filter.getRuleCount();
            filterLastUpdate = filter.getLastUpdateTime();
        }
    }

    public final String url;
    public final String title;
    public final boolean privateBrowsing;
    public final Metrics metrics;
    public final Experience experience;
    public final boolean desktopMode;
    public final Collection<FilterDetail> filterDetailCollection;

    /**
     * The metrics are copied, so the snapshot does not change with the live page. Metrics may be
     * null.
     */
    public PageDetail(WindowModel windowModel, Metrics metrics, boolean privateBrowsing) {
        url = windowModel.getUrl();
        title = windowModel.getTitle();
        this.privateBrowsing = privateBrowsing;
        this.metrics = metrics == null ? null : new Metrics(metrics);

        SiteData siteData = windowModel.getSiteData();
        experience = siteData.getExperience();
        desktopMode = siteData.isDesktopMode();

        List<FilterDetail> filterDetails = new ArrayList<FilterDetail>();
        try {
            for (ContentFilter filter : ContentFilterFactory.getFilters()) {
                filterDetails.add(new FilterDetail(filter));
            }
        } catch (ContentFilterFactory.FilterLoadException ex) {
            // Filters not loaded: none are listed.
        }
        filterDetailCollection = filterDetails;
    }
}
