package nextapp.atlas.filter.content.abp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nextapp.atlas.filter.content.ContentFilter;
import nextapp.atlas.filter.content.OnFilterLoadProgressListener;

/**
 * Reads Adblock Plus filter lists.
 * <p>
 * Used: blocking rules and "@@" exception rules with their URL pattern ("||" domain anchor, "|" start
 * and end anchors, '*' wildcard, '^' separator) and the options third-party, ~third-party and
 * domain=a.com|~b.com. Skipped, as the browser cannot apply them: element hiding and snippet rules
 * (##, #@#, #?#, #$#...), regular expression rules (/.../) and any rule with another option (resource
 * types, match-case, popup, document...), since its meaning depends on that option.
 */
public class ABPFilterLoader {

    /**
     * Rules between two progress reports.
     */
    private static final int PROGRESS_INTERVAL = 100;

    /**
     * Reads the whole list (as UTF-8) and closes the stream. Progress goes to listener (may be null)
     * as (list title or null, 0, rules loaded so far), which shows as a rule count. The returned
     * filter does not change afterwards and may be asked from any thread.
     */
    public static ContentFilter load(InputStream in, OnFilterLoadProgressListener listener) throws IOException {
        String title = null;
        String header = null;
        List<Rule> blockRules = new ArrayList<Rule>();
        List<Rule> exceptionRules = new ArrayList<Rule>();
        int ruleCount = 0;

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.charAt(0) == '!') {
                    String text = line.substring(1).trim();
                    if (title == null && text.regionMatches(true, 0, "Title:", 0, 6) && text.substring(6).trim().length() != 0) {
                        title = text.substring(6).trim();
                    }
                    continue;
                }
                if (line.charAt(0) == '[') {
                    // "[Adblock Plus 2.0]"
                    if (header == null && line.endsWith("]")) {
                        header = line.substring(1, line.length() - 1).trim();
                    }
                    continue;
                }
                boolean exception = line.startsWith("@@");
                Rule rule = Rule.parse(exception ? line.substring(2) : line);
                if (rule == null) {
                    continue;
                }
                (exception ? exceptionRules : blockRules).add(rule);
                ++ruleCount;
                if (listener != null && ruleCount % PROGRESS_INTERVAL == 0) {
                    listener.onFilterLoadProgress(title, 0, ruleCount);
                }
            }
        } finally {
            reader.close();
        }
        if (listener != null) {
            listener.onFilterLoadProgress(title, 0, ruleCount);
        }

        // Never null: a filter without a name reads as not enabled.
        String name = title != null ? title : header != null && header.length() != 0 ? header : "Adblock Plus";
        return new ABPFilter(name, ruleCount, System.currentTimeMillis(), new RuleIndex(blockRules), new RuleIndex(exceptionRules));
    }

    private static boolean isTokenChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '%';
    }

    /**
     * A character '^' matches: anything but a letter, a digit and _ - . % (the end of the URL
     * matches too).
     */
    private static boolean isSeparator(char c) {
        return !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.' || c == '%');
    }

    /**
     * Lower-case host of a "scheme://[user@]host[:port]/..." URL, or null. Hosts lists match by it too.
     */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        if (start == -1) {
            return null;
        }
        start += 3;
        int end = hostEnd(url, start);
        int at = url.lastIndexOf('@', end - 1);
        if (at >= start) {
            start = at + 1;
        }
        if (start < end && url.charAt(start) == '[') {
            // IPv6 address: the host runs to the closing bracket.
            int close = url.indexOf(']', start);
            if (close != -1 && close < end) {
                end = close + 1;
            }
        } else {
            int colon = url.indexOf(':', start);
            if (colon != -1 && colon < end) {
                end = colon;
            }
        }
        if (start >= end) {
            return null;
        }
        return url.substring(start, end).toLowerCase(Locale.US);
    }

    /**
     * Index just past the authority that starts at start.
     */
    private static int hostEnd(String url, int start) {
        for (int i = start; i < url.length(); ++i) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return i;
            }
        }
        return url.length();
    }

    /**
     * Second-level labels that, under a two-letter country domain, are a registry's and not a
     * site's ("co.uk", "com.au", "or.jp").
     */
    private static final Set<String> COUNTRY_SECOND_LEVELS = new HashSet<String>(Arrays.asList(
            "ac", "co", "com", "edu", "go", "gov", "ne", "net", "or", "org"));

    /**
     * Approximate registrable domain: the last two labels, or three when the last two are a
     * country second-level domain ("co.uk", "com.au"). Addresses are kept whole.
     */
    private static String baseDomain(String host) {
        if (host.indexOf(':') != -1 || host.matches("[0-9.]+")) {
            return host;
        }
        int last = host.lastIndexOf('.');
        if (last <= 0) {
            return host;
        }
        int second = host.lastIndexOf('.', last - 1);
        if (second == -1) {
            return host;
        }
        if (host.length() - last - 1 == 2 && COUNTRY_SECOND_LEVELS.contains(host.substring(second + 1, last))) {
            int third = host.lastIndexOf('.', second - 1);
            return host.substring(third + 1);
        }
        return host.substring(second + 1);
    }

    /**
     * What a rule is matched against, worked out once per request.
     */
    private static class Request {
        private final String url;
        private final int hostStart;
        private final int hostEnd;
        private final String originHost;
        private final boolean thirdParty;
        private List<String> tokens;

        private Request(String uri, String origin) {
            url = uri.toLowerCase(Locale.US);
            int scheme = url.indexOf("://");
            hostStart = scheme == -1 ? -1 : scheme + 3;
            hostEnd = scheme == -1 ? -1 : hostEnd(url, hostStart);
            originHost = getHost(origin);
            String host = getHost(url);
            // Without a known page nothing counts as third-party.
            thirdParty = host != null && originHost != null && !baseDomain(host).equals(baseDomain(originHost));
        }

        /**
         * Distinct runs of token characters in the URL.
         */
        private List<String> getTokens() {
            if (tokens == null) {
                Set<String> set = new HashSet<String>();
                int start = -1;
                for (int i = 0; i <= url.length(); ++i) {
                    if (i < url.length() && isTokenChar(url.charAt(i))) {
                        if (start == -1) {
                            start = i;
                        }
                    } else if (start != -1) {
                        set.add(url.substring(start, i));
                        start = -1;
                    }
                }
                tokens = new ArrayList<String>(set);
            }
            return tokens;
        }
    }

    private static class Rule {
        private static final int ANCHOR_NONE = 0;
        private static final int ANCHOR_START = 1;
        private static final int ANCHOR_DOMAIN = 2;

        private final String pattern;
        private final int anchor;
        private final boolean endAnchor;
        /**
         * null: any request; TRUE: third-party requests only; FALSE: first-party only.
         */
        private final Boolean thirdParty;
        /**
         * Domain (lower case) to included (TRUE) or excluded (FALSE), or null when the rule applies
         * on any page.
         */
        private final Map<String, Boolean> domains;
        private final boolean domainIncludes;

        private Rule(String pattern, int anchor, boolean endAnchor, Boolean thirdParty, Map<String, Boolean> domains,
                boolean domainIncludes) {
            this.pattern = pattern;
            this.anchor = anchor;
            this.endAnchor = endAnchor;
            this.thirdParty = thirdParty;
            this.domains = domains;
            this.domainIncludes = domainIncludes;
        }

        /**
         * Parses one rule (without its "@@"), or returns null when it is skipped.
         */
        private static Rule parse(String text) {
            // Element hiding and snippet rules.
            int hash = text.indexOf('#');
            while (hash != -1 && hash + 1 < text.length()) {
                char next = text.charAt(hash + 1);
                if (next == '#' || next == '@' || next == '?' || next == '$' || next == '%') {
                    return null;
                }
                hash = text.indexOf('#', hash + 1);
            }

            Boolean thirdParty = null;
            Map<String, Boolean> domains = null;
            boolean domainIncludes = false;
            String pattern = text;
            int dollar = text.lastIndexOf('$');
            if (dollar != -1) {
                pattern = text.substring(0, dollar);
                for (String option : text.substring(dollar + 1).toLowerCase(Locale.US).split(",")) {
                    option = option.trim();
                    if (option.equals("third-party")) {
                        thirdParty = Boolean.TRUE;
                    } else if (option.equals("~third-party")) {
                        thirdParty = Boolean.FALSE;
                    } else if (option.startsWith("domain=")) {
                        domains = new HashMap<String, Boolean>();
                        for (String domain : option.substring(7).split("\\|")) {
                            boolean include = !domain.startsWith("~");
                            if (!include) {
                                domain = domain.substring(1);
                            }
                            if (domain.length() != 0) {
                                domains.put(domain, include);
                                domainIncludes |= include;
                            }
                        }
                        if (domains.isEmpty()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }

            if (pattern.length() > 1 && pattern.startsWith("/") && pattern.endsWith("/")) {
                // Regular expression rule.
                return null;
            }
            pattern = pattern.toLowerCase(Locale.US);
            int anchor = ANCHOR_NONE;
            if (pattern.startsWith("||")) {
                anchor = ANCHOR_DOMAIN;
                pattern = pattern.substring(2);
            } else if (pattern.startsWith("|")) {
                anchor = ANCHOR_START;
                pattern = pattern.substring(1);
            }
            boolean endAnchor = false;
            if (pattern.endsWith("|")) {
                endAnchor = true;
                pattern = pattern.substring(0, pattern.length() - 1);
            }
            return new Rule(pattern, anchor, endAnchor, thirdParty,
                    domains == null ? null : Collections.unmodifiableMap(domains), domainIncludes);
        }

        /**
         * The token to index this rule under: the longest run of token characters that has to be a
         * whole run of the URL as well, or null if there is none.
         */
        private String getIndexToken() {
            String best = null;
            int start = -1;
            for (int i = 0; i <= pattern.length(); ++i) {
                if (i < pattern.length() && isTokenChar(pattern.charAt(i))) {
                    if (start == -1) {
                        start = i;
                    }
                } else if (start != -1) {
                    boolean startBound = start > 0 ? pattern.charAt(start - 1) != '*' : anchor != ANCHOR_NONE;
                    boolean endBound = i < pattern.length() ? pattern.charAt(i) != '*' : endAnchor;
                    if (startBound && endBound && i - start >= 3 && (best == null || i - start > best.length())) {
                        best = pattern.substring(start, i);
                    }
                    start = -1;
                }
            }
            return best;
        }

        private boolean matches(Request request) {
            if (thirdParty != null && thirdParty.booleanValue() != request.thirdParty) {
                return false;
            }
            if (domains != null && !matchesDomain(request.originHost)) {
                return false;
            }
            String url = request.url;
            switch (anchor) {
            case ANCHOR_START:
                return matchAt(url, 0, 0);
            case ANCHOR_DOMAIN:
                if (request.hostStart == -1) {
                    return false;
                }
                // At the start of the host or of any of its labels.
                if (matchAt(url, 0, request.hostStart)) {
                    return true;
                }
                for (int i = request.hostStart; i < request.hostEnd; ++i) {
                    if (url.charAt(i) == '.' && matchAt(url, 0, i + 1)) {
                        return true;
                    }
                }
                return false;
            default:
                char first = pattern.length() == 0 ? '*' : pattern.charAt(0);
                if (first != '*' && first != '^') {
                    // Only where the first character occurs.
                    for (int i = url.indexOf(first); i != -1; i = url.indexOf(first, i + 1)) {
                        if (matchAt(url, 0, i)) {
                            return true;
                        }
                    }
                    return false;
                }
                for (int i = 0; i <= url.length(); ++i) {
                    if (matchAt(url, 0, i)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * The most specific listed domain at or above the page host decides; with none listed the
         * rule applies only if it names no included domain.
         */
        private boolean matchesDomain(String host) {
            while (host != null) {
                Boolean include = domains.get(host);
                if (include != null) {
                    return include.booleanValue();
                }
                int dot = host.indexOf('.');
                host = dot == -1 ? null : host.substring(dot + 1);
            }
            return !domainIncludes;
        }

        /**
         * Whether pattern from index p matches url from index u.
         */
        private boolean matchAt(String url, int p, int u) {
            while (p < pattern.length()) {
                char c = pattern.charAt(p);
                if (c == '*') {
                    while (p < pattern.length() && pattern.charAt(p) == '*') {
                        ++p;
                    }
                    if (p == pattern.length()) {
                        return true;
                    }
                    for (int i = u; i <= url.length(); ++i) {
                        if (matchAt(url, p, i)) {
                            return true;
                        }
                    }
                    return false;
                } else if (c == '^') {
                    if (u < url.length()) {
                        if (!isSeparator(url.charAt(u))) {
                            return false;
                        }
                        ++u;
                    }
                    ++p;
                } else {
                    if (u >= url.length() || url.charAt(u) != c) {
                        return false;
                    }
                    ++p;
                    ++u;
                }
            }
            return !endAnchor || u == url.length();
        }
    }

    /**
     * Rules filed under one of their tokens, so a request is checked only against rules whose
     * token occurs in its URL, plus the rules without a token.
     */
    private static class RuleIndex {
        private final Map<String, Rule[]> byToken;
        private final Rule[] untokenized;

        private RuleIndex(List<Rule> rules) {
            Map<String, List<Rule>> lists = new HashMap<String, List<Rule>>();
            List<Rule> rest = new ArrayList<Rule>();
            for (Rule rule : rules) {
                String token = rule.getIndexToken();
                if (token == null) {
                    rest.add(rule);
                } else {
                    List<Rule> list = lists.get(token);
                    if (list == null) {
                        list = new ArrayList<Rule>(1);
                        lists.put(token, list);
                    }
                    list.add(rule);
                }
            }
            Map<String, Rule[]> byToken = new HashMap<String, Rule[]>(lists.size() * 2);
            for (Map.Entry<String, List<Rule>> entry : lists.entrySet()) {
                byToken.put(entry.getKey(), entry.getValue().toArray(new Rule[entry.getValue().size()]));
            }
            this.byToken = byToken;
            this.untokenized = rest.toArray(new Rule[rest.size()]);
        }

        private boolean matches(Request request) {
            if (!byToken.isEmpty()) {
                for (String token : request.getTokens()) {
                    Rule[] rules = byToken.get(token);
                    if (rules != null) {
                        for (Rule rule : rules) {
                            if (rule.matches(request)) {
                                return true;
                            }
                        }
                    }
                }
            }
            for (Rule rule : untokenized) {
                if (rule.matches(request)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A loaded list. All fields are final and their contents never change after load.
     */
    private static class ABPFilter implements ContentFilter {
        private final String name;
        private final int ruleCount;
        private final long lastUpdateTime;
        private final RuleIndex blockRules;
        private final RuleIndex exceptionRules;

        private ABPFilter(String name, int ruleCount, long lastUpdateTime, RuleIndex blockRules, RuleIndex exceptionRules) {
            this.name = name;
            this.ruleCount = ruleCount;
            this.lastUpdateTime = lastUpdateTime;
            this.blockRules = blockRules;
            this.exceptionRules = exceptionRules;
        }

        /**
         * False when a blocking rule matches uri and no exception rule does. origin is the page the
         * request is made for (third-party and domain= options); resourceType is not used.
         */
        @Override
        public boolean allow(String uri, String origin, int resourceType) {
            if (uri == null) {
                return true;
            }
            Request request = new Request(uri, origin);
            return !blockRules.matches(request) || exceptionRules.matches(request);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getRuleCount() {
            return ruleCount;
        }

        /**
         * When the list was loaded.
         */
        @Override
        public long getLastUpdateTime() {
            return lastUpdateTime;
        }
    }
}
