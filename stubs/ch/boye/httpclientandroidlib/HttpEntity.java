/*
 * Stand-in for the outside library ch.boye.httpclientandroidlib (an HTTP client), written for this
 * project. Only the small part the app uses is here; requests run over java.net.HttpURLConnection
 * (see nextapp.atlas.net.HttpClientImpl).
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response. The content stream can be read once.
 */
public interface HttpEntity {
    /**
     * The body as sent, not decoded: a gzip body stays gzip (see getContentEncoding()).
     */
    InputStream getContent() throws IOException;

    /**
     * The Content-Encoding header, or null if the response had none.
     */
    Header getContentEncoding();

    /**
     * The Content-Type header, or null if the response had none.
     */
    Header getContentType();
}
