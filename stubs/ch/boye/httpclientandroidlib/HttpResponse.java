/*
 * Stand-in for the outside library ch.boye.httpclientandroidlib (an HTTP client), written for this
 * project. Only the small part the app uses is here; requests run over java.net.HttpURLConnection
 * (see nextapp.atlas.net.HttpClientImpl).
 */
package ch.boye.httpclientandroidlib;

/**
 * A response of any status; a non-2xx status is not an error here, the caller checks it.
 */
public interface HttpResponse {
    StatusLine getStatusLine();

    /**
     * Never null; an error status carries the error body (possibly empty).
     */
    HttpEntity getEntity();
}
