/*
 * Implements the HttpClient interface on top of java.net's HttpURLConnection, for GET requests
 * only. execute() opens one connection per hop and adds it to openConnections before sending. It
 * follows redirects itself and returns a Response whose body stream is a ReleasingInputStream.
 * Closing that stream removes its connection from the set. Failed and redirected hops are removed
 * and disconnected at once through release(). dispose() disconnects whatever is left in the set.
 */
package nextapp.atlas.net;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.message.BasicHeader;

/**
 * HttpClient over HttpURLConnection. One instance may be used by several threads at once (the
 * suggestion task shares one per adapter); each execute() has its own connection. dispose() closes
 * every connection of this client that is still open.
 */
public class HttpClientImpl implements HttpClient {
    /**
     * Caps redirects at ten: once ten have been followed, an eleventh redirect response is
     * returned to the caller as the final response, body and all.
     */
    private static final int MAX_REDIRECTS = 10;

    private final String userAgent;

    /**
     * Connections whose response body has not been closed yet. Weak, so a response that is dropped
     * unread does not keep its connection here.
     */
    private final Set<HttpURLConnection> openConnections = Collections.newSetFromMap(new WeakHashMap<HttpURLConnection, Boolean>());

    /**
     * Requests carry the platform's default User-Agent.
     */
    public HttpClientImpl() {
        this(null);
    }

    public HttpClientImpl(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Redirects are followed, also between http and https (which HttpURLConnection alone does
     * not), with the request's headers sent again. The body of the final response is left open
     * for the caller to read.
     */
    @Override
    public HttpResponse execute(HttpGet request) throws IOException {
        URI uri = request.getURI();
        // redirects counts the hops already followed, so it is 0 on the first request.
        for (int redirects = 0; ; ++redirects) {
            URLConnection connection;
            try {
                // A malformed URL raises MalformedURLException, which is an IOException and
                // propagates unchanged.
                connection = uri.toURL().openConnection();
            } catch (IllegalArgumentException e) {
                // Not an absolute URI.
                throw new IOException("Invalid request URI: " + uri, e);
            }
            // Schemes such as file give a connection that is not HTTP, so they are refused.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Unsupported scheme: " + uri);
            }
            HttpURLConnection conn = (HttpURLConnection) connection;
            // Automatic following is off so every hop comes back through this loop.
            conn.setInstanceFollowRedirects(false);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            // setRequestProperty replaces earlier values, so a User-Agent header on the request
            // overrides the constructor's.
            for (Header header : request.getAllHeaders()) {
                conn.setRequestProperty(header.getName(), header.getValue());
            }
            // Registered before the request is sent, so dispose() on another thread can disconnect
            // a connection that is blocked waiting for a response.
            synchronized (openConnections) {
                openConnections.add(conn);
            }

            int status;
            try {
                status = conn.getResponseCode();
            } catch (IOException e) {
                release(conn);
                throw e;
            }
            // getResponseCode() gives -1 when the reply is not valid HTTP.
            if (status == -1) {
                release(conn);
                throw new IOException("Invalid HTTP response: " + uri);
            }

            String location = conn.getHeaderField("Location");
            if (location != null && redirects < MAX_REDIRECTS
                    && (status == 301 || status == 302 || status == 303 || status == 307 || status == 308)) {
                release(conn);
                try {
                    uri = uri.resolve(new URI(location));
                } catch (URISyntaxException e) {
                    throw new IOException("Invalid redirect location: " + location, e);
                }
                continue;
            }

            InputStream in;
            // For 4xx and 5xx responses getInputStream() throws, so the error stream is read; it
            // may be null when there is no body.
            if (status >= 400) {
                in = conn.getErrorStream();
            } else {
                try {
                    in = conn.getInputStream();
                } catch (IOException e) {
                    release(conn);
                    throw e;
                }
            }
            // An empty stream stands in for a missing body, so getContent() never returns null.
            if (in == null) {
                in = new ByteArrayInputStream(new byte[0]);
            }
            // The connection stays registered until the caller closes the body or dispose() runs.
            return new Response(conn, status, new ReleasingInputStream(in, conn));
        }
    }

    /**
     * Closes the connections of responses whose bodies are still open; the client can still be
     * used afterwards.
     */
    public void dispose() {
        List<HttpURLConnection> connections;
        synchronized (openConnections) {
            // The set is copied and cleared under the lock, and the disconnects happen outside it.
            // This keeps slow disconnects from blocking other threads that register or release
            // connections.
            connections = new ArrayList<HttpURLConnection>(openConnections);
            openConnections.clear();
        }
        for (HttpURLConnection conn : connections) {
            conn.disconnect();
        }
    }

    /**
     * Used on the failure and redirect paths, where no stream will be handed out for this
     * connection.
     */
    private void release(HttpURLConnection conn) {
        synchronized (openConnections) {
            openConnections.remove(conn);
        }
        conn.disconnect();
    }

    /**
     * Closing the body stream lets go of its connection.
     */
    private class ReleasingInputStream extends FilterInputStream {
        private final HttpURLConnection conn;

        private ReleasingInputStream(InputStream in, HttpURLConnection conn) {
            super(in);
            this.conn = conn;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                synchronized (openConnections) {
                    openConnections.remove(conn);
                }
            }
        }
    }

    /**
     * A single object serves as response, entity and status line, since each getter simply returns
     * this.
     */
    private static class Response implements HttpResponse, HttpEntity, StatusLine {
        private final int status;
        private final String statusLine;
        private final Header contentEncoding;
        private final Header contentType;
        private final InputStream content;

        private Response(HttpURLConnection conn, int status, InputStream content) {
            this.status = status;
            this.content = content;
            String line = conn.getHeaderField(0);
            // Header field 0 of an HttpURLConnection is the raw status line. When it is missing or
            // odd, one is built from the code, e.g. "HTTP/1.1 404".
            statusLine = line != null && line.startsWith("HTTP/") ? line : "HTTP/1.1 " + status;
            contentEncoding = header(conn, "Content-Encoding");
            contentType = header(conn, "Content-Type");
        }

        private static Header header(HttpURLConnection conn, String name) {
            String value = conn.getHeaderField(name);
            // Returns null when the server did not send the header.
            return value == null ? null : new BasicHeader(name, value);
        }

        @Override
        public StatusLine getStatusLine() {
            return this;
        }

        @Override
        public HttpEntity getEntity() {
            return this;
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public InputStream getContent() {
            return content;
        }

        @Override
        public Header getContentEncoding() {
            return contentEncoding;
        }

        @Override
        public Header getContentType() {
            return contentType;
        }

        @Override
        public String toString() {
            return statusLine;
        }
    }
}
