package nextapp.atlas.filter.content.abp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import nextapp.atlas.filter.content.ContentFilter;
import org.junit.Test;

/** The Adblock Plus rules the content filter rests on. */
public class ABPFilterLoaderTest {

    private static ContentFilter load(String... lines) throws IOException {
        String list = "[Adblock Plus 2.0]\n" + String.join("\n", lines) + "\n";
        return ABPFilterLoader.load(new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)), null);
    }

    private static boolean blocked(ContentFilter filter, String url, String page) {
        return !filter.allow(url, page, 0);
    }

    @Test
    public void anchorsWildcardsAndSeparators() throws IOException {
        ContentFilter filter = load("||ads.example.com^", "|http://start.test/", ".swf|", "/banner/*/img^", "&ad_box_");
        String page = "http://page.test/";

        // Domain anchor: the host or any subdomain, followed by a separator.
        assertTrue(blocked(filter, "http://ads.example.com/x.js", page));
        assertTrue(blocked(filter, "https://cdn.ads.example.com:8080/", page));
        assertTrue(blocked(filter, "HTTP://ADS.EXAMPLE.COM", page));
        assertFalse(blocked(filter, "http://bads.example.com/x.js", page));
        assertFalse(blocked(filter, "http://ads.example.com.evil.test/", page));
        // Start and end anchors.
        assertTrue(blocked(filter, "http://start.test/a", page));
        assertFalse(blocked(filter, "http://x.test/?u=http://start.test/", page));
        assertTrue(blocked(filter, "http://x.test/movie.swf", page));
        assertFalse(blocked(filter, "http://x.test/movie.swf?x=1", page));
        // Wildcard, and '^' as anything but a letter, digit or _ - . %, or the end.
        assertTrue(blocked(filter, "http://x.test/banner/a/b/img?size=2", page));
        assertTrue(blocked(filter, "http://x.test/banner/a/img", page));
        assertFalse(blocked(filter, "http://x.test/banner/a/img.png", page));
        assertFalse(blocked(filter, "http://x.test/banner/img/x", page));
        // A plain pattern matches anywhere.
        assertTrue(blocked(filter, "http://x.test/p?q=1&ad_box_=2", page));
        assertFalse(blocked(filter, "http://x.test/p?q=1&ad_box=2", page));
    }

    @Test
    public void exceptionsThirdPartyAndDomainOptions() throws IOException {
        ContentFilter filter = load("||tracker.test^$third-party", "@@||tracker.test/ok/",
                "/ad.js$domain=news.test|~sub.news.test", "/pixel.gif$domain=~shop.test",
                "||stats.orf.at^$third-party", "||cdn.example.co.uk^$third-party");

        // third-party: only where the page is on another site.
        assertTrue(blocked(filter, "http://tracker.test/t.js", "http://page.test/"));
        assertFalse(blocked(filter, "http://cdn.tracker.test/t.js", "http://www.tracker.test/"));
        assertFalse(blocked(filter, "http://stats.orf.at/t.js", "http://orf.at/"));
        assertTrue(blocked(filter, "http://stats.orf.at/t.js", "http://web.at/"));
        assertFalse(blocked(filter, "http://cdn.example.co.uk/t.js", "http://www.example.co.uk/"));
        assertTrue(blocked(filter, "http://cdn.example.co.uk/t.js", "http://www.other.co.uk/"));
        // An exception rule wins over a blocking rule.
        assertFalse(blocked(filter, "http://tracker.test/ok/t.js", "http://page.test/"));
        // domain=: on the listed site and its subdomains, not on the excluded one.
        assertTrue(blocked(filter, "http://x.test/ad.js", "http://news.test/"));
        assertTrue(blocked(filter, "http://x.test/ad.js", "http://www.news.test/a"));
        assertFalse(blocked(filter, "http://x.test/ad.js", "http://sub.news.test/"));
        assertFalse(blocked(filter, "http://x.test/ad.js", "http://other.test/"));
        assertFalse(blocked(filter, "http://x.test/ad.js", null));
        // Only exclusions: everywhere but there.
        assertTrue(blocked(filter, "http://x.test/pixel.gif", "http://other.test/"));
        assertFalse(blocked(filter, "http://x.test/pixel.gif", "http://www.shop.test/"));
    }

    @Test
    public void commentsTitleAndRulesTheAppCannotApply() throws IOException {
        ContentFilter filter = load("! Title: My list", "! ||commented.test^", "", "||counted.test^",
                "example.test##.ad", "example.test#@#.ad", "###banner", "||script.test^$script",
                "/ban+er/", "@@||counted.test/ok^");

        assertEquals("My list", filter.getName());
        // The blocking rule and the exception; comments, the header and skipped rules are not rules.
        assertEquals(2, filter.getRuleCount());
        assertTrue(blocked(filter, "http://counted.test/a", null));
        assertFalse(blocked(filter, "http://commented.test/a", null));
        assertFalse(blocked(filter, "http://example.test/ad", null));
        assertFalse(blocked(filter, "http://x.test/#banner", null));
        assertFalse(blocked(filter, "http://script.test/a.js", null));
        assertFalse(blocked(filter, "http://x.test/bannner/", null));
        // Without a title the header names the list.
        assertEquals("Adblock Plus 2.0", load("||a.test^").getName());
    }
}
