package nextapp.atlas.filter.content.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The hosts-file lines the content filter rests on. */
public class DNSBlockListHostFilterTest {

    @Test
    public void hostsLines() throws Exception {
        String list = "# Title: Local hosts\n"
                + "127.0.0.1 localhost\n"
                + "::1 localhost ip6-localhost\n"
                + "0.0.0.0 0.0.0.0\n"
                + "0.0.0.0 ads.test track.test # two on one line\n"
                + "127.0.0.1\tTabbed.test.\n"
                + "bare.test\n"
                + "  # 0.0.0.0 commented.test\n"
                + "not an entry\n";
        DNSBlockListHostFilter filter = new DNSBlockListHostFilter(
                new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)));

        assertEquals("Local hosts", filter.getName());
        // The four rules are ads.test, track.test, tabbed.test and bare.test; ip6-localhost adds
        // none either.
        assertEquals(4, filter.getRuleCount());
        assertFalse(filter.allow("http://ads.test/a.js", null, 0));
        // A subdomain, a scheme other than http and a port do not stop a listed host from
        // matching.
        assertFalse(filter.allow("https://cdn.ads.test:8443/a.js", null, 0));
        assertFalse(filter.allow("http://user@track.test", null, 0));
        // Tabbed.test. was read across a tab and matches without its upper case or trailing dot.
        assertFalse(filter.allow("http://tabbed.test/", null, 0));
        assertFalse(filter.allow("http://bare.test/", null, 0));
        assertTrue(filter.allow("http://notads.test/", null, 0));
        assertTrue(filter.allow("http://commented.test/", null, 0));
        // localhost is listed but not blocked.
        assertTrue(filter.allow("http://localhost/", null, 0));
        // Only the request's own host counts: a blocked host in a query string or in a data: URL's
        // body does not block.
        assertTrue(filter.allow("http://page.test/?u=http://ads.test/", null, 0));
        assertTrue(filter.allow("data:text/plain,ads.test", null, 0));
    }
}
