/*
 * Static front for site data that caches loaded SiteData per domain plus one default instance, and
 * hands out copies so callers' edits never touch the cached objects. Failures from PersistentStore
 * are logged and turned into an empty list, fresh defaults or a false return rather than thrown.
 */
package nextapp.atlas.data.site;

import android.content.Context;
import android.util.Log;

import nextapp.maui.collections.CacheMap;

public class SiteDataStore {

    /**
     * Per-domain cache created with a capacity argument of 100; it can also hold the default
     * settings under a domain key when that domain has no file of its own.
     */
    private static final CacheMap<String, SiteData> cache = new CacheMap<String, SiteData>(100);
    private static SiteData defaultSiteData = null;

    public static String[] getDomains(Context context) {
        String[] result;
        try {
            result = PersistentStore.getSiteDomains(context);
        } catch (PersistentStore.PersistenceException ex) {
            Log.w("nextapp.atlas", "Error retrieving site domains.", ex);
            result = new String[0];
        }

        return result;
    }

    /**
     * Each domain is dropped from the cache before its file is deleted; a failure is logged and
     * the remaining domains are still processed.
     */
    public static void delete(Context context, String[] domains) {
        for (String domain: domains) {
            cache.remove(domain);

            try {
                PersistentStore.delete(context, domain);
            } catch (PersistentStore.PersistenceException ex) {
                Log.w("nextapp.atlas", "Error loading site data for " + domain + ".", ex);
            }
        }
    }

    /**
     * On a cache miss, a domain without its own file gets the default settings, which are then
     * cached under that domain. A load error returns a plain new SiteData and caches nothing.
     */
    public static SiteData load(Context context, String domain) {
        SiteData siteData = cache.get(domain);
        if (siteData != null) {
            return new SiteData(siteData);
        }

        try {
            siteData = PersistentStore.loadDomain(context, domain);
            if (siteData == null) {
                siteData = loadDefault(context);
            }
            cache.put(domain, siteData);

            return new SiteData(siteData);
        } catch (PersistentStore.PersistenceException ex) {
            Log.w("nextapp.atlas", "Error loading site data for " + domain + ".", ex);
            return new SiteData();
        }
    }

    /**
     * Marks the cached default as systemDefault on each call before copying it; a missing default
     * file gives constructor defaults, which are then cached.
     */
    public static SiteData loadDefault(Context context) {
        if (defaultSiteData != null) {
            defaultSiteData.setSystemDefault(true);
            return new SiteData(defaultSiteData);
        }

        try {
            SiteData siteData = PersistentStore.loadDefault(context);
            if (siteData == null) {
                siteData = new SiteData();
            }

            siteData.setSystemDefault(true);
            defaultSiteData = siteData;
            return new SiteData(siteData);
        } catch (PersistentStore.PersistenceException ex) {
            Log.w("nextapp.atlas", "Error loading default site data.", ex);
            return new SiteData();
        }
    }

    /**
     * Updates the caller's instance in place (modified cleared, domain set, systemDefault cleared)
     * before caching a copy, so later loads in this process see the new values whether or not the
     * file write succeeds.
     */
    public static boolean save(Context context, String domain, SiteData siteData) {
        siteData.setModified(false);
        siteData.setDomain(domain);
        siteData.setSystemDefault(false);

        siteData = new SiteData(siteData);
        cache.put(domain, siteData);

        try {
            PersistentStore.saveDomain(context, domain, siteData);
            return true;
        } catch (PersistentStore.PersistenceException ex) {
            Log.w("nextapp.atlas", "Error saving site data for " + domain + ".", ex);
            return false;
        }
    }

    /**
     * Same steps for the default settings: domain is cleared and systemDefault set, and the copy
     * replaces the cached default before it is written.
     */
    public static boolean saveDefault(Context context, SiteData siteData) {
        siteData.setModified(false);
        siteData.setDomain(null);
        siteData.setSystemDefault(true);

        siteData = new SiteData(siteData);
        defaultSiteData = siteData;

        try {
            PersistentStore.saveDefault(context, siteData);
        } catch (PersistentStore.PersistenceException ex) {
            Log.w("nextapp.atlas", "Error saving default site data.", ex);
            return false;
        }

        return true;
    }
}
