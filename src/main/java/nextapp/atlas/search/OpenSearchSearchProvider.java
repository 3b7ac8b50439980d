/*
 * Fetches search suggestions over HTTP for providers that publish an OpenSearch-style JSON
 * endpoint. getSuggestions appends the encoded query to the subclass's suggestion URL prefix and
 * downloads the body through readUrl. It then takes the strings from the second element of the
 * returned JSON array, capped at the threshold.
 */
package nextapp.atlas.search;

import android.net.Uri;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base class for search providers which support the OpenSearch JSON format
 * for suggestions.
 */
public abstract class OpenSearchSearchProvider implements SearchProvider {

    /**
     * Returns the response body only for status 200; any other status or an I/O error is logged
     * and yields null.
     */
    private String readUrl(HttpClient client, String url) {
        HttpGet get = new HttpGet(url);
        String content = null;
        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                content = EntityUtils.toString(response.getEntity());
            } else {
                Log.w("nextapp.atlas", "Failed to retrieve suggestion results: " + response.getStatusLine());
            }
        } catch (IOException ex) {
            Log.w("nextapp.atlas", "Failed to retrieve suggestion results.", ex);
        }
        return content;
    }

    /**
     * @see nextapp.atlas.search.SearchProvider#getSuggestions(ch.boye.httpclientandroidlib.client.HttpClient, java.lang.String, int)
     */
    @Override
    public List<String> getSuggestions(HttpClient client, String query, int threshold) {
        String suggestionBase = getSuggestionUrl();
        // Null here means the provider offers no suggestions, matching the interface's null
        // contract, while a failed fetch below returns an empty list instead.
        if (suggestionBase == null) {
            return null;
        }

        String url = suggestionBase + Uri.encode(query);
        String jsonTxt = readUrl(client, url);
        if (jsonTxt == null) {
            return Collections.emptyList();
        }

        List<String> result;

        try {
            JSONArray root = new JSONArray(jsonTxt);
            // The response is expected as an array whose index 1 holds the suggestion strings, for
            // example ["cat", ["cats", "catalog"]].
            JSONArray suggestions = root.getJSONArray(1);
            // With threshold 5 and 8 suggestions, only the first 5 are copied.
            int size = Math.min(threshold, suggestions.length());
            result = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                result.add(suggestions.getString(i));
            }
        } catch (JSONException ex) {
            Log.w("nextapp.atlas", "Error processing response.", ex);
            result = Collections.emptyList();
        }

        return result;
    }

    @Override
    public boolean isSuggestionProvider() {
        return true;
    }

    protected abstract String getSuggestionUrl();
}
