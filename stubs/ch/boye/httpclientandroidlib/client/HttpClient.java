/*
 * Stand-in for the outside library ch.boye.httpclientandroidlib (an HTTP client), written for this
 * project. Only the small part the app uses is here; requests run over java.net.HttpURLConnection
 * (see nextapp.atlas.net.HttpClientImpl).
 */
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;

public interface HttpClient {
    /**
     * Sends the request, following redirects, and returns the final response whatever its status.
     * Throws IOException when no response could be had (no connection, unsupported scheme...).
     */
    HttpResponse execute(HttpGet request) throws IOException;
}
