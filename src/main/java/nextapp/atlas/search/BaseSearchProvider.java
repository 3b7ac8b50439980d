package nextapp.atlas.search;

import ch.boye.httpclientandroidlib.client.HttpClient;

import java.util.List;

/**
 * Convenience base class for non-suggestion search providers.
 */
public abstract class BaseSearchProvider implements SearchProvider {

    /**
     * Subclasses need only supply getId, getName and getQueryUrl. isSuggestionProvider() returning
     * false tells callers not to ask for suggestions.
     */
    public BaseSearchProvider() {
        super();
    }

    /**
     * As a base class, always return null.
     * @see nextapp.atlas.search.SearchProvider#getSuggestions(ch.boye.httpclientandroidlib.client.HttpClient, java.lang.String, int)
     */
    @Override
    public List<String> getSuggestions(HttpClient httpClient, String query, int threshold) {
        return null;
    }

    /**
     * As a base class, always return false.
     * @see nextapp.atlas.search.SearchProvider#isSuggestionProvider()
     */
    @Override
    public boolean isSuggestionProvider() {
        return false;
    }
}
