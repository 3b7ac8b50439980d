/*
 * Stand-in for the outside library ch.boye.httpclientandroidlib (an HTTP client), written for this
 * project. Only the small part the app uses is here; requests run over java.net.HttpURLConnection
 * (see nextapp.atlas.net.HttpClientImpl).
 */
package ch.boye.httpclientandroidlib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;

public final class EntityUtils {

    private EntityUtils() {
    }

    /**
     * Reads the whole body and closes its stream. The charset is the "charset" parameter of
     * Content-Type; without one (or with an unknown one) JSON is read as UTF-8 and anything else as
     * ISO-8859-1, the HTTP/1.1 default for text.
     */
    public static String toString(HttpEntity entity) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), getCharset(entity.getContentType()));
    }

    private static Charset getCharset(Header contentType) {
        String value = contentType == null ? null : contentType.getValue();
        if (value == null) {
            return Charset.forName("ISO-8859-1");
        }
        String[] parts = value.split(";");
        for (int i = 1; i < parts.length; ++i) {
            String param = parts[i].trim();
            if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                String name = param.substring(8).trim();
                if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                    name = name.substring(1, name.length() - 1);
                }
                try {
                    return Charset.forName(name);
                } catch (IllegalArgumentException e) {
                    // Unknown or malformed name: use the default below.
                }
            }
        }
        String mimeType = parts[0].trim().toLowerCase(Locale.US);
        return Charset.forName(mimeType.endsWith("/json") || mimeType.endsWith("+json") ? "UTF-8" : "ISO-8859-1");
    }
}
