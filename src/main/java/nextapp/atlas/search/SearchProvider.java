package nextapp.atlas.search;

import ch.boye.httpclientandroidlib.client.HttpClient;

import java.util.List;

/**
 * A general contract for providing search and suggest capabilities.
 */
public interface SearchProvider {

    /**
     * The key used by SearchProviders.get(). It must be unique among the registered providers.
     */
    public abstract String getId();

    /**
     * Returns a string resource id, not display text.
     */
    public abstract int getName();

    /**
     * Retrieve the URL for search queries.
     */
    public abstract String getQueryUrl();

    /**
     * Retrieve suggestions from the search provider, if supported.  If not
     * supported, return null.
     *
     * @param httpClient An instance of HttpClient
     * @param query The query string to be matched.
     * @param threshold The upper bound on the number of suggestions to return.
     * @return A List or null
     */
    public abstract List<String> getSuggestions(HttpClient httpClient, String query, int threshold);

    /**
     * Callers check this before calling getSuggestions().
     */
    public abstract boolean isSuggestionProvider();
}
