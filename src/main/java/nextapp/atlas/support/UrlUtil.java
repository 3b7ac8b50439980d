package nextapp.atlas.support;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtil {

    /**
     * Schemes whose input is taken as a URL as typed.
     */
    private static final String[] SCHEMES = { "http", "https", "about", "atlas", "file", "javascript", "data" };

    private static final Pattern SCHEME = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*):(.*)", Pattern.DOTALL);
    private static final Pattern PORT = Pattern.compile("[0-9]{1,5}");
    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])){3}");
    /**
     * One label of a host name: letters (also non-ASCII, for IDN), digits and inner hyphens.
     */
    private static final Pattern LABEL = Pattern.compile("[\\p{L}\\p{N}]([\\p{L}\\p{N}-]*[\\p{L}\\p{N}])?");
    private static final Pattern HAS_LETTER = Pattern.compile(".*\\p{L}.*");

    /**
     * Turns location bar input into a URL. Input with one of the known schemes is kept as typed
     * (the scheme in lower case). Input without spaces that starts with a host name (dotted name,
     * IPv4 or bracketed IPv6 address, or localhost), optionally followed by a port and a path, gets
     * "http://" in front. Anything else becomes a search when canBeSearch is set: each "%s" of
     * searchUrlTemplate is replaced by the URL-encoded input. Returns null when the input is none
     * of these.
     */
    public static String smartUrlFilter(String input, String searchUrlTemplate, boolean canBeSearch) {
        if (input == null) {
            return null;
        }
        String url = input.trim();
        if (url.length() == 0) {
            return null;
        }
        boolean hasSpace = url.indexOf(' ') != -1;

        Matcher matcher = SCHEME.matcher(url);
        if (matcher.matches()) {
            String scheme = matcher.group(1).toLowerCase(Locale.US);
            for (String known : SCHEMES) {
                if (known.equals(scheme)) {
                    return scheme + ":" + matcher.group(2);
                }
            }
            // Otherwise the "scheme" may be a host followed by a port, e.g. "localhost:8080".
        }

        if (!hasSpace && isHostLike(url)) {
            return "http://" + url;
        }

        if (canBeSearch && searchUrlTemplate != null) {
            try {
                return searchUrlTemplate.replace("%s", URLEncoder.encode(url, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * True when the text up to the first '/', '?' or '#' is a host with an optional port.
     */
    private static boolean isHostLike(String url) {
        int end = url.length();
        for (int i = 0; i < url.length(); ++i) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        String host = url.substring(0, end);

        if (host.startsWith("[")) {
            // IPv6 literal, e.g. "[::1]:8080".
            int close = host.indexOf(']');
            if (close < 3) {
                return false;
            }
            String rest = host.substring(close + 1);
            return rest.length() == 0 || (rest.charAt(0) == ':' && PORT.matcher(rest.substring(1)).matches());
        }

        int colon = host.lastIndexOf(':');
        if (colon != -1) {
            if (!PORT.matcher(host.substring(colon + 1)).matches()) {
                return false;
            }
            host = host.substring(0, colon);
        }
        if (host.length() == 0) {
            return false;
        }

        if (host.indexOf('.') == -1) {
            // A single word is a host only as "localhost"; no DNS lookup, as this runs on the UI
            // thread.
            return host.equalsIgnoreCase("localhost");
        }
        if (IPV4.matcher(host).matches()) {
            return true;
        }
        String[] labels = host.split("\\.", -1);
        for (String label : labels) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        // The top-level label must hold a letter, so "3.14" or "1.2.3" is not taken for a host.
        return HAS_LETTER.matcher(labels[labels.length - 1]).matches();
    }
}
