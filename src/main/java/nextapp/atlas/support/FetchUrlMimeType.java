package nextapp.atlas.support;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks the server for the type of a download before it starts: a HEAD request carrying the page's
 * cookies and the browser's User-Agent. The listener is called once, on this worker thread.
 */
public class FetchUrlMimeType extends Thread {

    public interface OnMimeTypeAvailableListener {
        /**
         * mimeType is the Content-Type without parameters, or null when the request failed or the
         * response had no type. contentDisposition may be null.
         */
        public void onMimeTypeAvailable(String contentDisposition, String mimeType);
    }

    private static final int MAX_REDIRECTS = 10;

    private final String url;
    private final String cookies;
    private final String userAgent;
    private final OnMimeTypeAvailableListener listener;

    /**
     * cookies and userAgent may be null; the header is then not sent.
     */
    public FetchUrlMimeType(String url, String cookies, String userAgent, OnMimeTypeAvailableListener listener) {
        super("FetchUrlMimeType");
        this.url = url;
        this.cookies = cookies;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public void run() {
        String mimeType = null;
        String contentDisposition = null;
        HttpURLConnection conn = null;
        try {
            URL target = new URL(url);
            // Redirects are followed here, as HttpURLConnection does not follow one between http
            // and https.
            for (int redirects = 0; ; ++redirects) {
                URLConnection connection = target.openConnection();
                if (!(connection instanceof HttpURLConnection)) {
                    break;
                }
                conn = (HttpURLConnection) connection;
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("HEAD");
                if (cookies != null) {
                    conn.setRequestProperty("Cookie", cookies);
                }
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                int status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                    conn.disconnect();
                    conn = null;
                    target = new URL(target, location);
                    continue;
                }
                if (status >= 200 && status < 300) {
                    String contentType = conn.getHeaderField("Content-Type");
                    if (contentType != null) {
                        int semicolon = contentType.indexOf(';');
                        if (semicolon != -1) {
                            contentType = contentType.substring(0, semicolon);
                        }
                        contentType = contentType.trim();
                        if (contentType.length() != 0) {
                            mimeType = contentType;
                        }
                    }
                    contentDisposition = conn.getHeaderField("Content-Disposition");
                }
                break;
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w("nextapp.atlas", "Failed to retrieve MIME type: " + url, e);
            mimeType = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        listener.onMimeTypeAvailable(contentDisposition, mimeType);
    }
}
