/*
 * Holds a fixed registry of six search providers, built once in a static block, and looks them up
 * by id. Four extend OpenSearchSearchProvider and supply a suggestion URL prefix; DUCKDUCKGO and
 * BAIDU extend BaseSearchProvider and offer no suggestions. Each query URL contains one %s
 * placeholder. AVAILABLE fixes the order returned by getAvailable, and MAP is derived from it by
 * id.
 */
package nextapp.atlas.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.atlas.R;

public final class SearchProviders {

    public static final SearchProvider GOOGLE;
    public static final SearchProvider BING;
    public static final SearchProvider DUCKDUCKGO;
    public static final SearchProvider YAHOO;
    public static final SearchProvider BAIDU;
    public static final SearchProvider YANDEX;

    private static final SearchProvider[] AVAILABLE;
    private static final SearchProvider DEFAULT;
    private static final Map<String, SearchProvider> MAP;

    static {
        // Anonymous subclasses supply only their id, a string resource for the display name, the
        // query URL and, where suggestions exist, the prefix to which the encoded query is
        // appended.
        GOOGLE = new OpenSearchSearchProvider() {

            @Override
            public String getId() {
                return "google";
            }

            @Override
            public int getName() {
                return R.string.search_provider_name_google;
            }

            @Override
            public String getQueryUrl() {
                return "http://www.google.com/search?q=%s";
            }

            @Override
            protected String getSuggestionUrl() {
                return "http://www.google.com/complete/search?client=android&q=";
            }
        };

        BING = new OpenSearchSearchProvider() {

            @Override
            public String getId() {
                return "bing";
            }

            @Override
            public int getName() {
                return R.string.search_provider_name_bing;
            }

            @Override
            public String getQueryUrl() {
                return "http://www.bing.com?q=%s";
            }

            @Override
            protected String getSuggestionUrl() {
                return "http://api.bing.com/osjson.aspx?query=";
            }
        };

        // No suggestion URL here, so the inherited getSuggestions returns null and
        // isSuggestionProvider returns false.
        DUCKDUCKGO = new BaseSearchProvider() {

            @Override
            public String getId() {
                return "duckduckgo";
            }

            @Override
            public int getName() {
                return R.string.search_provider_name_duckduckgo;
            }

            @Override
            public String getQueryUrl() {
                return "http://www.duckduckgo.com/html/?q=%s";
            }
        };

        YANDEX = new OpenSearchSearchProvider() {

            @Override
            public String getId() {
                return "yandex";
            }

            @Override
            public int getName() {
                return R.string.search_provider_name_yandex;
            }

            @Override
            public String getQueryUrl() {
                return "http://yandex.ru/yandsearch?text=%s";
            }

            @Override
            protected String getSuggestionUrl() {
                return "http://suggest.yandex.net/suggest-ff.cgi?part=";
            }
        };

        BAIDU = new BaseSearchProvider() {

            @Override
            public String getId() {
                return "baidu";
            }

            @Override
            public int getName() {
                return R.string.search_provider_name_baidu;
            }

            @Override
            public String getQueryUrl() {
                return "http://www.baidu.com/s?wd=%s";
            }
        };

        YAHOO = new OpenSearchSearchProvider() {

            @Override
            public String getId() {
                return "yahoo";
            }

            @Override
            public int getName() {
                return R.string.search_provider_name_yahoo;
            }

            @Override
            public String getQueryUrl() {
                return "http://search.yahoo.com/search?p=%s";
            }

            @Override
            protected String getSuggestionUrl() {
                return "http://ff.search.yahoo.com/gossip?output=fxjson&command=";
            }
        };

        // MAP is filled from this array, so a provider must be listed here to be found by get; a
        // repeated id would make the later entry replace the earlier one in MAP.
        AVAILABLE = new SearchProvider[] { GOOGLE, BING, DUCKDUCKGO, YAHOO, YANDEX, BAIDU };
        DEFAULT = GOOGLE;

        Map<String, SearchProvider> map = new HashMap<String, SearchProvider>();
        for (SearchProvider provider : SearchProviders.AVAILABLE) {
            map.put(provider.getId(), provider);
        }
        // Wrapped as unmodifiable so lookups cannot be altered after class initialization.
        MAP = Collections.unmodifiableMap(map);
    }

    /**
     * An unknown id, including null since no null key is stored, yields null unless autoDefault is
     * set, in which case DEFAULT is returned; for example get("bogus", true) gives GOOGLE and
     * get("bogus", false) gives null.
     */
    public static SearchProvider get(String id, boolean autoDefault) {
        SearchProvider result = MAP.get(id);
        if (result == null && autoDefault) {
            result = SearchProviders.DEFAULT;
        }
        return result;
    }

    /**
     * Returns the same array instance on each call rather than a copy, so its order is the
     * registry order.
     */
    public static SearchProvider[] getAvailable() {
        return AVAILABLE;
    }

    /**
     * Private so that the class serves only as a holder of static members.
     */
    private SearchProviders() {
    }
}
