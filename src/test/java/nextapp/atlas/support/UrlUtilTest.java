package nextapp.atlas.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** What the location bar makes of its input (UrlUtil.smartUrlFilter). */
public class UrlUtilTest {
    /**
     * Search template shared by every case; the input replaces %s URL-encoded, so a space becomes
     * + and & becomes %26.
     */
    private static final String SEARCH = "http://search.example/?q=%s";

    @Test
    public void knownSchemesAreKeptWithTheSchemeInLowerCase() {
        // Only the scheme is lower-cased; host and path keep their case, and surrounding spaces
        // are trimmed, as the about:blank case shows.
        assertEquals("https://Example.org/Path", UrlUtil.smartUrlFilter("HTTPS://Example.org/Path", SEARCH, true));
        assertEquals("about:blank", UrlUtil.smartUrlFilter("  about:blank ", SEARCH, true));
        // A recognised scheme is returned even with searching turned off.
        assertEquals("javascript:alert(1)", UrlUtil.smartUrlFilter("javascript:alert(1)", SEARCH, false));
    }

    @Test
    public void hostsGetHttpInFront() {
        assertEquals("http://example.org", UrlUtil.smartUrlFilter("example.org", SEARCH, true));
        assertEquals("http://example.org:8080/a?b#c", UrlUtil.smartUrlFilter("example.org:8080/a?b#c", SEARCH, true));
        // A name without a dot still counts as a host when a port follows it.
        assertEquals("http://localhost:8080", UrlUtil.smartUrlFilter("localhost:8080", SEARCH, true));
        assertEquals("http://192.168.1.1/x", UrlUtil.smartUrlFilter("192.168.1.1/x", SEARCH, true));
        // Bracketed IPv6 literals with a port count as hosts too.
        assertEquals("http://[::1]:8080/", UrlUtil.smartUrlFilter("[::1]:8080/", SEARCH, true));
        // Non-ASCII host names come back as typed, not converted.
        assertEquals("http://bücher.example", UrlUtil.smartUrlFilter("bücher.example", SEARCH, true));
    }

    @Test
    public void otherInputIsSearchedOnlyWhenAllowed() {
        assertEquals("http://search.example/?q=cats+%26+dogs", UrlUtil.smartUrlFilter("cats & dogs", SEARCH, true));
        // A number, a lone word, a host with spaces, an unknown scheme, a bad port: not hosts.
        assertEquals("http://search.example/?q=3.14", UrlUtil.smartUrlFilter("3.14", SEARCH, true));
        assertEquals("http://search.example/?q=cats", UrlUtil.smartUrlFilter("cats", SEARCH, true));
        assertEquals("http://search.example/?q=example.org+x", UrlUtil.smartUrlFilter("example.org x", SEARCH, true));
        assertEquals("http://search.example/?q=foo%3Abar", UrlUtil.smartUrlFilter("foo:bar", SEARCH, true));
        // 123456 is above the largest port, 65535, so the text is searched and its colon sent as
        // %3A.
        assertEquals("http://search.example/?q=example.org%3A123456", UrlUtil.smartUrlFilter("example.org:123456", SEARCH, true));
        assertNull(UrlUtil.smartUrlFilter("cats", SEARCH, false));
        // Whitespace only is blank after trimming, so there is nothing to search.
        assertNull(UrlUtil.smartUrlFilter("   ", SEARCH, true));
        assertNull(UrlUtil.smartUrlFilter(null, SEARCH, true));
    }
}
