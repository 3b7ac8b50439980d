/*
 * Downloads a URL with an HttpClientImpl that uses the given user agent and an optional Cookie
 * header, and returns the body as a list of text lines. Only a 200 response yields a list. Other
 * statuses, and IOExceptions and IllegalArgumentExceptions raised during the request, are logged
 * and return null. The client is disposed on every path out of the try block.
 */
package nextapp.atlas;

import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nextapp.atlas.net.HttpClientImpl;

public class Source {
    /**
     * Caps the counted input lines; reading stops once the cap is reached, leaving the rest of the
     * body unread.
     */
    private static final int MAX_LINES = 10000;
    /**
     * Longer lines are split into chunks of this many characters, and each chunk becomes its own
     * list entry.
     */
    private static final int MAX_LINE_LENGTH = 1000;

    public static List<String> getUrl(String url, String userAgent, String cookie) {
        if (url == null) {
            return null;
        }
        HttpClientImpl client = new HttpClientImpl(userAgent);
        HttpGet get = new HttpGet(url);
        if (cookie != null) {
            get.setHeader("Cookie", cookie);
        }
        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                HttpEntity entity = response.getEntity();
                boolean gzip = false;
                Header encoding = entity.getContentEncoding();
                if (encoding != null) {
                    String v = encoding.getValue();
                    // Any Content-Encoding value containing "gzip" triggers decompression of the
                    // body stream.
                    if (v != null && (v.indexOf("gzip") != -1)) {
                        gzip = true;
                    }
                }

                InputStream in = entity.getContent();
                if (gzip) {
                    in = new GZIPInputStream(in);
                }
                // InputStreamReader without a charset decodes with the platform default.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                List<String> output = new ArrayList<String>();
                int lines = 0;
                String line = reader.readLine();
                while (line != null && lines < MAX_LINES) {
                    // A 2500-character line becomes entries of 1000, 1000 and 500 characters but
                    // counts as one line toward MAX_LINES, so the list can exceed 10000 entries.
                    while (line.length() > MAX_LINE_LENGTH) {
                        output.add(line.substring(0, MAX_LINE_LENGTH));
                        line = line.substring(MAX_LINE_LENGTH);
                    }
                    output.add(line);
                    ++lines;
                    line = reader.readLine();
                }
                return output;
            } else {
                Log.w("nextapp.atlas", "Failed to retrieve source: " + response.getStatusLine());
                return null;
            }
        } catch (IllegalArgumentException iae) {
            Log.w("nextapp.atlas", "Failed to retrieve source.", iae);
            return null;
        } catch (IOException ioe) {
            Log.w("nextapp.atlas", "Failed to retrieve source.", ioe);
            return null;
        } finally {
            client.dispose();
        }
    }
}
