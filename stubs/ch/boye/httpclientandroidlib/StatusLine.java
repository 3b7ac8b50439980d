/*
 * Stand-in for the outside library ch.boye.httpclientandroidlib (an HTTP client), written for this
 * project. Only the small part the app uses is here; requests run over java.net.HttpURLConnection
 * (see nextapp.atlas.net.HttpClientImpl).
 */
package ch.boye.httpclientandroidlib;

/**
 * First line of a response. toString() gives the line as received, e.g. "HTTP/1.1 404 Not Found".
 */
public interface StatusLine {
    int getStatusCode();
}
