/*
 * Stand-in for the outside library ch.boye.httpclientandroidlib (an HTTP client), written for this
 * project. Only the small part the app uses is here; requests run over java.net.HttpURLConnection
 * (see nextapp.atlas.net.HttpClientImpl).
 */
package ch.boye.httpclientandroidlib.client.methods;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.message.BasicHeader;

/**
 * A GET request: target URI plus request headers.
 */
public class HttpGet {
    private final URI uri;
    private final List<Header> headers = new ArrayList<Header>();

    /**
     * @throws IllegalArgumentException if uri is not a valid URI (java.net.URI syntax)
     */
    public HttpGet(String uri) {
        this.uri = URI.create(uri);
    }

    public URI getURI() {
        return uri;
    }

    /**
     * Replaces every header of that name (compared ignoring case) with this one.
     */
    public synchronized void setHeader(String name, String value) {
        for (int i = headers.size() - 1; i >= 0; --i) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
        headers.add(new BasicHeader(name, value));
    }

    public synchronized Header[] getAllHeaders() {
        return headers.toArray(new Header[headers.size()]);
    }
}
