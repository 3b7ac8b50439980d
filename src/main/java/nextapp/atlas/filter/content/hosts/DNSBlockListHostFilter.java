package nextapp.atlas.filter.content.hosts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import nextapp.atlas.filter.content.ContentFilter;
import nextapp.atlas.filter.content.abp.ABPFilterLoader;

/**
 * A hosts-file style block list: every host it names is blocked, with all its subdomains. Not
 * changed after construction, so it may be asked from any thread.
 */
public class DNSBlockListHostFilter implements ContentFilter {

    /**
     * Name shown for a list that has no "# Title:" line. Never null: a null name reads as a
     * filter that is not enabled.
     */
    private static final String DEFAULT_NAME = "DNS block list";

    /**
     * Names hosts files map to themselves; they are not blocked.
     */
    private static final String[] LOCAL_NAMES = { "localhost", "localhost.localdomain", "local", "broadcasthost",
            "ip6-localhost", "ip6-loopback", "0.0.0.0" };

    private final Set<String> hosts;
    private final String name;
    private final long lastUpdateTime;

    /**
     * Reads the whole list (as UTF-8) and closes the stream. Accepted lines: "0.0.0.0 host",
     * "127.0.0.1 host" (any address, any number of hosts after it) and a bare host; '#' starts a
     * comment, and a "# Title: ..." comment names the list.
     */
    public DNSBlockListHostFilter(InputStream in) throws IOException {
        Set<String> hosts = new HashSet<String>();
        String name = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf('#');
                if (comment != -1) {
                    if (name == null && line.substring(0, comment).trim().length() == 0) {
                        String text = line.substring(comment + 1).trim();
                        if (text.regionMatches(true, 0, "Title:", 0, 6) && text.substring(6).trim().length() != 0) {
                            name = text.substring(6).trim();
                        }
                    }
                    line = line.substring(0, comment);
                }
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 0 || fields[0].length() == 0) {
                    continue;
                }
                int first = isAddress(fields[0]) ? 1 : 0;
                if (first == 0 && fields.length > 1) {
                    // Neither an address line nor a bare host.
                    continue;
                }
                for (int i = first; i < fields.length; ++i) {
                    String host = fields[i].toLowerCase(Locale.US);
                    if (host.endsWith(".")) {
                        host = host.substring(0, host.length() - 1);
                    }
                    if (host.length() != 0 && !isLocalName(host)) {
                        hosts.add(host);
                    }
                }
            }
        } finally {
            reader.close();
        }
        this.hosts = hosts;
        this.name = name == null ? DEFAULT_NAME : name;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * An IPv4 address (digits and dots) or an IPv6 address (contains ':').
     */
    private static boolean isAddress(String field) {
        if (field.indexOf(':') != -1) {
            return true;
        }
        for (int i = 0; i < field.length(); ++i) {
            char c = field.charAt(i);
            if (c != '.' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLocalName(String host) {
        for (String localName : LOCAL_NAMES) {
            if (localName.equals(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when the host of uri, or any domain above it, is listed. A URI without a host
     * (data:, about:...) is allowed. origin and resourceType are not used.
     */
    @Override
    public boolean allow(String uri, String origin, int resourceType) {
        String host = ABPFilterLoader.getHost(uri);
        if (host == null) {
            return true;
        }
        while (true) {
            if (hosts.contains(host)) {
                return false;
            }
            int dot = host.indexOf('.');
            if (dot == -1) {
                return true;
            }
            host = host.substring(dot + 1);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getRuleCount() {
        return hosts.size();
    }

    /**
     * When the list was loaded.
     */
    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
}
