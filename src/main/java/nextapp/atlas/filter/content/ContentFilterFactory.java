/*
 * Downloads the configured block-list sources into a cache directory and turns the cached files
 * into ContentFilter objects. The static loadFilters creates one instance on first use and
 * delegates to its instance loadFilters. That method runs doUpdate when the load is forced or when
 * isUpdateRequired found the cache stale or the sources changed. It then parses each cached file
 * as an Adblock Plus list or a DNS block list, depending on a header check. The result is kept in
 * the static activeFilters for getFilters, and a local broadcast reports success or failure. The
 * static flags requestManualUpdate and failed link the static entry points with the instance's
 * download path.
 */
package nextapp.atlas.filter.content;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nextapp.atlas.Atlas;
import nextapp.atlas.Settings;
import nextapp.atlas.filter.content.abp.ABPFilterLoader;
import nextapp.atlas.filter.content.hosts.DNSBlockListHostFilter;

public class ContentFilterFactory {
    /**
     * Each cache file is named with this prefix plus the source's position in the source list, so
     * the first source becomes "ContentFilter.0". clearCache deletes only files that carry this
     * prefix.
     */
    private static final String FILE_NAME_PREFIX = "ContentFilter.";

    /**
     * Assigned by the static loadFilters. It is null before the first load and after a failed one,
     * and getFilters turns that null into an exception.
     */
    private static Collection<ContentFilter> activeFilters;
    /**
     * Set by requestManualUpdate. While it is set, isUpdateRequired returns true, and the next
     * static loadFilters turns it into a forced update.
     */
    private static boolean requestManualUpdate = false;
    /**
     * Set by doUpdate when a download throws. It chooses FILTER_LOAD_FAILED over FILTER_LOADING,
     * and it chooses the failure broadcast action.
     */
    private static boolean failed = false;
    
    /**
     * Callers that ask before any load has finished get FILTER_LOADING. After a failed download
     * they get FILTER_LOAD_FAILED until a later load produces filters.
     */
    public static Collection<ContentFilter> getFilters() throws FilterLoadException {
        if (activeFilters == null) {
            throw new FilterLoadException(failed ? FilterLoadException.Type.FILTER_LOAD_FAILED
                    : FilterLoadException.Type.FILTER_LOADING);
        } else {
            return activeFilters;
        }
    }
    
    /**
     * Creates the directory on demand under the app's external files directory. The mkdirs result
     * is not used, so callers that depend on the directory test exists() themselves.
     */
    static File getFilterCacheDir(Context context) {
        File target = new File(context.getExternalFilesDir(null), "ContentFilterCache");
        if (!target.exists()) {
            target.mkdirs();
        }
        
        return target;
    }
    
    /**
     * Returns false if any prefixed file could not be deleted, while other files in the directory
     * are kept. An empty directory, or one whose listing returns null, counts as cleared.
     */
    static boolean clearCache(Context context) {
        File filterCacheDir = getFilterCacheDir(context);
        
        boolean cleared = true;
        if (filterCacheDir.exists()) {
            File[] files = filterCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith(FILE_NAME_PREFIX)) {
                        if (!file.delete()) {
                            cleared = false;
                        }
                    }
                }
            }
        }
        
        return cleared;
    }
    
    private static ContentFilterFactory instance;
    /**
     * Both flags are reset first, so the broadcast reflects only this run; a pending manual update
     * forces this one. The singleton keeps the first Context it was given; later calls reuse it.
     */
    public static synchronized Collection<ContentFilter> loadFilters(Context context, boolean forceupdate,
            OnFilterLoadProgressListener onFilterProgressListener) {
        forceupdate |= requestManualUpdate;
        requestManualUpdate = false;
        failed = false;
        synchronized (ContentFilterFactory.class) {
            if (instance == null) {
                instance = new ContentFilterFactory(context);
            }
            // Null when the download failed. In that case getFilters() keeps throwing.
            activeFilters = instance.loadFilters(forceupdate, onFilterProgressListener);
            // Reads failed after the load, so a download error raised by doUpdate during this call
            // selects the failure action.
            Intent intent = new Intent(failed ? "nextapp.atlas.ACTION.CONTENT_FILTER_UPDATE_FAIL" : "nextapp.atlas.ACTION.CONTENT_FILTER_UPDATE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return activeFilters;       
        }
    }
    
    /**
     * Compares two source lists without regard to order. Two nulls are equal and one null is not.
     * Otherwise the sizes must match and a must contain every member of b. For example, [x, y]
     * equals [y, x]. Only b's members are checked against a, so a=[x, y] and b=[x, x] also compare
     * equal.
     */
    public static boolean equal(Collection<String> a, Collection<String> b) {
        boolean equal = false;
        if ((a == null) && (b == null)) {
            equal = true;
        } else if ((a != null) && (b != null)) {
            if (a.size() == b.size()) {
                equal = a.containsAll(b);
            }
        } 
        
        return equal;        
    }
    
    /**
     * Returns false only when four things hold: no manual update is pending, the configured
     * sources are null or match the cached sources, the cache is no older than
     * Atlas.CONTENT_FILTER_CACHE_MAX_AGE, and the cache directory exists.
     */
    public static boolean isUpdateRequired(Context context, Settings settings) {
        boolean updateRequired = true;
        
        if (!requestManualUpdate) {
            
            long updateTime = settings.getFilterCacheUpdateTime();
            Collection<String> cacheSources = settings.getFilterCacheSources();
            Collection<String> updateSources = settings.getFilterSources();
            File filterCacheDir = getFilterCacheDir(context);
            
            // A null source setting skips the comparison, so only the cache age and the directory
            // decide.
            if ((updateSources == null) || equal(cacheSources, updateSources)) {
                // If the clock was set back past updateTime, the age is negative, and a negative
                // age counts as fresh.
                long timeSinceUpdate = System.currentTimeMillis() - updateTime;
                if ((timeSinceUpdate <= Atlas.CONTENT_FILTER_CACHE_MAX_AGE) && (filterCacheDir.exists())) {
                    updateRequired = false;
                }
            }
        }

        
        return updateRequired;
    }
    
    /**
     * Only records the request and loads nothing. The next call to the static loadFilters consumes
     * it.
     */
    public static void requestManualUpdate() {
        requestManualUpdate = true;
    }
    
    private final Context context;
    private final Settings settings;
    private final File filterCacheDir; 
    /**
     * Computed once in the constructor from isUpdateRequired. doUpdate sets it to false when no
     * sources are configured.
     */
    private boolean updateRequired = false;

    /**
     * Parsed filters from the cache. Null means the cache directory must be parsed again, and
     * doUpdate sets it to null so that new downloads are picked up.
     */
    private Collection<ContentFilter> filters;
    
    private ContentFilterFactory(Context context) {
        this.context = context;
        settings = new Settings(context);
        this.filterCacheDir = getFilterCacheDir(context);
        updateRequired = isUpdateRequired(context, settings);
    }
    
    /**
     * Returns false without setting failed when no sources are configured. The first IOException
     * stops the loop and returns false, leaving a partial cache that is not recorded as current.
     */
    private synchronized boolean doUpdate(OnFilterLoadProgressListener onFilterProgressListener) {
        Collection<String> sources = settings.getFilterSources();
        // Purge cache, also when no sources are left, so no list outlives its source.
        clearCache(context);
        filters = null;
        if (sources == null) {
            // Abort, no sources specified.
            updateRequired = false;
            return false;
        }
        
        if (sources.size() == 0) {
            // Abort, no sources specified.
            updateRequired = false;
            return false;
        }

        // Numbers the cache files in the order the source collection iterates, matching the naming
        // described at FILE_NAME_PREFIX.
        int index = 0;
        for (String urlString : sources) {
            URL url;
            try {
                url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                InputStream in = conn.getInputStream();

                // Overwrites any file left at the same index by an earlier run.
                File file = new File(filterCacheDir, FILE_NAME_PREFIX + index);
                FileOutputStream out = new FileOutputStream(file);

                byte[] buf = new byte[1024 * 4];
                long total = 0;
                int read = 0;
                while ((read = in.read(buf)) != -1) { 
                    total += read;
                    if (onFilterProgressListener != null) {
                        // Reports the cumulative bytes received for this source. The target
                        // argument is always 0 here, because the total size is not read.
                        onFilterProgressListener.onFilterLoadProgress(urlString, total, 0);
                    }
                    out.write(buf, 0, read);
                }
                
                out.close();
                in.close();
            } catch (IOException ex) {
                // Static flag, read afterwards by loadFilters and by the broadcast in the static
                // loadFilters.
                failed = true;
                Log.w("nextapp.atlas", "Error retrieving filter update: " + urlString, ex);
                return false;
            }

            index++;
        }
        
        // Recorded only once every source has downloaded, so a partial cache is retried.
        settings.setCachedFilterUpdate(sources);
        return true;
    }
    
    private static enum FilterType {
        AD_BLOCK_PLUS,
        DNS_BLOCK_LIST;
    }
    
    /**
     * Never returns null. If reading fails, the file is also classified as DNS_BLOCK_LIST.
     */
    private FilterType getFilterType(File file) {
        BufferedReader bufferedReader = null; 
        try {
            try {
                bufferedReader = new BufferedReader(new FileReader(file));
                
                // Read up to 50 lines looking for an Adblock Plus header; otherwise
                // the file is treated as a DNS block list.
                String line;
                for (int i = 0; i < 50; i++) {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        // No line available.
                        break;
                    }
                    
                    line = line.trim();
                    // The match happens after trimming, so a line such as "  [Adblock Plus 2.0]"
                    // counts as a header.
                    if (line.startsWith("[Adblock")) {
                        return FilterType.AD_BLOCK_PLUS;
                    }
                }
            } catch (IOException ex) {
                Log.e("nextapp.atlas", "Unable to process file: " + file.getAbsolutePath(), ex);
            }
            
            // Reached at end of file, after 50 lines with no header, or after an IOException.
            return FilterType.DNS_BLOCK_LIST;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    Log.e("nextapp.atlas", "Unable to process file: " + file.getAbsolutePath(), ex);
                } 
            }
        }
    }
    
    private synchronized Collection<ContentFilter> loadFilters(boolean forceupdate,
            OnFilterLoadProgressListener onFilterProgressListener) {
        if (forceupdate || updateRequired) {
            // With no sources nothing is downloaded, and the empty cache gives an empty filter set.
            if (!doUpdate(onFilterProgressListener) && failed) {
                return null;
            }
        }
        
        // Parses only on the first call or after doUpdate cleared filters. Otherwise the earlier
        // collection is returned, even if the files on disk have changed.
        if (filters == null) {
            List<ContentFilter> filterList = new ArrayList<ContentFilter>();

            if (!filterCacheDir.exists()) {
                return null;
            }
            
            // Every file in the directory is parsed, not only the prefixed ones, in the order
            // listFiles returns them.
            File[] files = filterCacheDir.listFiles();
            
            for (File file : files) {
                try {
                    FilterType filterType = getFilterType(file);
                    ContentFilter filter = null;
                    if (filterType != null) {
                        switch (filterType) {
                        case AD_BLOCK_PLUS:
                            // The Adblock Plus loader receives the same listener that doUpdate
                            // uses for download progress.
                            filter = ABPFilterLoader.load(new FileInputStream(file), onFilterProgressListener);
                            break;
                        case DNS_BLOCK_LIST:
                            filter = new DNSBlockListHostFilter(new FileInputStream(file));
                            break;
                        }
                    }
                    
                    if (filter != null) {
                        filterList.add(filter);
                    }
                } catch (IOException ex) {
                    Log.w("nextapp.atlas", "Error loading filter file: " + file.getAbsolutePath(), ex);
                }
            }
            
            // Unmodifiable, so holders of the shared collection returned by getFilters cannot
            // change it.
            filters = Collections.unmodifiableCollection(filterList);
        }
        return filters;
    }
    
    /**
     * Thrown by getFilters. Its type tells callers whether filters are still loading or the last
     * load failed.
     */
    public static class FilterLoadException extends Exception {
        private static final long serialVersionUID = 2538586381741888833L;

        public static enum Type {
            FILTER_LOADING, FILTER_LOAD_FAILED;
        }
        
        public final Type type;
        
        /**
         * Private constructor, so only ContentFilterFactory creates these exceptions.
         */
        private FilterLoadException(Type type) {
            this.type = type;
        }
    }
}
