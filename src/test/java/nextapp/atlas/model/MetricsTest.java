/*
 * Checks that Metrics splits its counts at the first finish() into an initial load and a running
 * total, and keeps a resource list with each URL once. It also checks that the Metrics PageDetail
 * holds is not changed by resources added after the PageDetail was built.
 */
package nextapp.atlas.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import nextapp.atlas.data.site.SiteData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    @Test
    public void countsSplitIntoInitialLoadAndTotalAndPageDetailKeepsThemAsTaken() {
        Metrics metrics = new Metrics();
        metrics.addResource("http://site.test/style.css", false);
        // The same URL twice adds two to the loaded count but only one entry to the resource list.
        metrics.addResource("http://site.test/style.css", false);
        metrics.addResource("http://ads.test/ad.js", true);
        assertFalse(metrics.isFinished());
        // Before finish, the initial counts and the load time all read -1.
        assertEquals(-1, metrics.getInitialResourceCount());
        assertEquals(-1, metrics.getInitialFilteredResourceCount());
        assertEquals(-1, metrics.getLoadTime());

        metrics.finish();
        metrics.addResource("http://site.test/late.png", false);
        metrics.addResource("http://ads.test/late.js", true);
        // The second finish leaves the initial counts as the first one set them.
        metrics.finish();

        WindowModel model = new WindowModel(RuntimeEnvironment.getApplication());
        model.setUrl("http://site.test/");
        model.setSiteData(new SiteData());
        // The resource added on the next line must not show up in this Metrics, so the list below
        // holds four URLs.
        Metrics shown = new PageDetail(model, metrics, false).metrics;
        metrics.addResource("http://site.test/after-details.png", false);

        assertTrue(shown.isFinished());
        assertTrue(shown.getLoadTime() >= 0);
        // Initial counts stop at the first finish: 2 loaded (style.css twice) and 1 filtered
        // (ad.js).
        assertEquals(2, shown.getInitialResourceCount());
        assertEquals(1, shown.getInitialFilteredResourceCount());
        // Totals include the later resources: 3 loaded (style.css twice and late.png) and 2
        // filtered (ad.js and late.js).
        assertEquals(3, shown.getResourceCount());
        assertEquals(2, shown.getFilteredResourceCount());
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < shown.getResourceListSize(); i++) {
            urls.add(shown.getResourceListUrl(i));
        }
        // The list keeps URLs in the order first seen, filtered or not.
        assertEquals(List.of("http://site.test/style.css", "http://ads.test/ad.js", "http://site.test/late.png",
                "http://ads.test/late.js"), urls);
        assertTrue(shown.isResourceFiltered("http://ads.test/ad.js"));
        assertFalse(shown.isResourceFiltered("http://site.test/style.css"));
    }
}
