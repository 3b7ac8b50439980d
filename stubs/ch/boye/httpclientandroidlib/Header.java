/*
 * Stand-in for the outside library ch.boye.httpclientandroidlib (an HTTP client), written for this
 * project. Only the small part the app uses is here; requests run over java.net.HttpURLConnection
 * (see nextapp.atlas.net.HttpClientImpl).
 */
package ch.boye.httpclientandroidlib;

/**
 * One HTTP header: a name and its value.
 */
public interface Header {
    String getName();
    String getValue();
}
