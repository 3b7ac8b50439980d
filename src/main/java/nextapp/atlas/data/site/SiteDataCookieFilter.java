/*
 * Decides whether a host may keep cookies by finding the nearest stored site-data domain at or
 * above it and reading that domain's cookie persistence flag. The set of stored domains is
 * captured once at construction and answers are remembered per matched domain, so an instance does
 * not see site data saved or deleted after it was built.
 */
package nextapp.atlas.data.site;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.atlas.data.cookie.CookieStore;

public class SiteDataCookieFilter implements CookieStore.Filter {

    private final Context context;
    private final Set<String> domainSet;
    private final Map<String, Boolean> siteDataCookieAllowedDomainCache;

    /**
     * Drops the leftmost label, e.g. a.b.example.com gives b.example.com; a name with fewer than
     * three labels, such as example.com, gives null, which ends the upward search.
     */
    private static String getParentDomain(String domain) {
        String[] segments = domain.split("\\.");
        if (segments.length < 3) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < segments.length; i++) {
            if (i > 1) {
                sb.append('.');
            }
            sb.append(segments[i]);
        }
        return sb.toString();
    }

    public SiteDataCookieFilter(Context context) {
        super();
        this.context = context;
        String[] domains = SiteDataStore.getDomains(context);
        Set<String> domainSet = new HashSet<String>();
        for (String domain: domains) {
            domainSet.add(domain);
        }
        this.domainSet = Collections.unmodifiableSet(domainSet);
        siteDataCookieAllowedDomainCache = new HashMap<String, Boolean>();
    }

    /**
     * Missing data counts as not allowed; SiteDataStore.load already falls back to the default
     * settings for a domain without its own file.
     */
    public boolean isSiteDataCookieAllowed(String domain) {
        Boolean result = siteDataCookieAllowedDomainCache.get(domain);
        if (result != null) {
            return result;
        }

        SiteData siteData = SiteDataStore.load(context, domain);
        if (siteData == null) {
            result = Boolean.FALSE;
        } else {
            result = siteData.isCookiePersistenceEnabled();
        }

        siteDataCookieAllowedDomainCache.put(domain, result);
        return result;
    }

    @Override
    public boolean isAllowed(String domain) {
        if (domainSet.contains(domain)) {
            return isSiteDataCookieAllowed(domain);
        }

        // Walks up one label at a time until a stored domain matches, e.g. with example.com
        // stored, a.b.example.com checks b.example.com then example.com; reaching two labels
        // without a match denies.
        do {
            domain = getParentDomain(domain);
            if (domain == null) {
                return false;
            }
        } while (!domainSet.contains(domain));

        return isSiteDataCookieAllowed(domain);
    }
}
