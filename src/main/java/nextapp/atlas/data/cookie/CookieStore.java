/*
 * Reads the cookie database kept by the app's WebView, which is located once at construction: a
 * Cookies file in the private webview directory is preferred, with a named database file as the
 * fallback. listCookies opens that file read-only and turns every row of the cookies table into a
 * Record. It reads columns by position, using the order in QUERY_COLUMNS_COOKIES and the matching
 * indices in QueryColumnsCookiesIndices. removeCookies reads only host keys, asks a
 * caller-supplied Filter about each one, and logs the set of keys chosen for purging. Each call
 * opens and closes its own database handle.
 */
package nextapp.atlas.data.cookie;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CookieStore {
    /**
     * Rows are read by position, so this order must match QueryColumnsCookiesIndices.
     */
    private static final String[] QUERY_COLUMNS_COOKIES;
    private static final String[] QUERY_COLUMNS_COOKIES_FILTER;
    
    static {
        QUERY_COLUMNS_COOKIES = new String[] { "host_key", "name", "value", "expires_utc", "creation_utc", "secure", "httponly", "last_access_utc" }; 
        // Single-column projection used by removeCookies; host_key sits at index 0 here too, so
        // QueryColumnsCookiesIndices.HOST_KEY still reads the right column.
        QUERY_COLUMNS_COOKIES_FILTER = new String[] { "host_key" };
    }

    private final Context context;
    
    /**
     * Resolved only once, in the constructor; if the file goes away later, the failure shows up
     * when a method opens it.
     */
    private final File dbFile;
    
    public CookieStore(Context context) throws CookieStoreException {
        this.context = context;
        // Throws CookieStoreException when neither candidate file exists, so a store is only
        // created when a cookie file existed at that moment.
        dbFile = getCookiesDatabaseFile();
    }

    public List<Record> listCookies() throws CookieStoreException {
        List<Record> result = new ArrayList<Record>();
        SQLiteDatabase db = null;
        try {
            // Any SQLiteException from opening or querying, not only a missing file, is rethrown
            // as CookieStoreException with the same message.
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = db.query("cookies", QUERY_COLUMNS_COOKIES, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    Record record = new Record();
                    record.hostKey = cursor.getString(QueryColumnsCookiesIndices.HOST_KEY);
                    record.name = cursor.getString(QueryColumnsCookiesIndices.NAME);
                    record.value = cursor.getString(QueryColumnsCookiesIndices.VALUE);
                    // Timestamps are copied as raw longs with no unit conversion.
                    record.creation = cursor.getLong(QueryColumnsCookiesIndices.CREATION_UTC);
                    record.expires = cursor.getLong(QueryColumnsCookiesIndices.EXPIRES_UTC);
                    record.lastAccess = cursor.getLong(QueryColumnsCookiesIndices.LAST_ACCESS_UTC);
                    // Integer flag columns become booleans, and any nonzero value counts as true.
                    record.secure = cursor.getInt(QueryColumnsCookiesIndices.SECURE) != 0;
                    record.httpOnly = cursor.getInt(QueryColumnsCookiesIndices.HTTPONLY) != 0;
                    result.add(record);
                }
            } finally {
                // The cursor is closed in its own finally block before the outer finally closes
                // the database.
                cursor.close();
            }
        } catch (SQLiteException ex) {
            throw new CookieStoreException("Could not locate cookie database.", ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        
        return result;
    }
    
    public void removeCookies(Filter filter) {
        // Unlike listCookies, failures to open the database are not wrapped here and propagate as
        // SQLiteException.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Set<String> purgeHostKeys = new HashSet<String>();
            
            Cursor cursor = db.query("cookies", QUERY_COLUMNS_COOKIES_FILTER, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    String hostKey = cursor.getString(QueryColumnsCookiesIndices.HOST_KEY);
                    // Rows with a null host key are skipped and never reach the filter.
                    if (hostKey == null) {
                        continue;
                    }
                    hostKey = hostKey.trim();
                    // After trimming, keys shorter than five characters are collected whatever the
                    // filter says, and before the leading dot is removed. For example, ".ab" is
                    // added as ".ab" and then checked again as "ab".
                    if (hostKey.length() < 5) {
                        purgeHostKeys.add(hostKey);
                    }
                    
                    // Strips one leading dot, so the filter sees ".example.com" as "example.com",
                    // and that stripped form is what gets added if the filter rejects it.
                    if (hostKey.length() > 0 && hostKey.charAt(0) == '.') {
                        hostKey = hostKey.substring(1);
                    }
                    
                    if (!filter.isAllowed(hostKey)) {
                        purgeHostKeys.add(hostKey);
                    }
                }
            } finally {
                cursor.close();
            }
            
            // The collected set is only written to the debug log here.
            Log.d("nextapp.atlas", "Purging: " + purgeHostKeys);
        } finally {
            db.close();
        }
    }
    
    private File getCookiesDatabaseFile() throws CookieStoreException {
        // First candidate: a file named Cookies inside the app-private webview directory.
        File webViewDir = context.getDir("webview", Context.MODE_PRIVATE);
        if (webViewDir.exists()) {
            File webViewCookiesFile = new File(webViewDir, "Cookies");
            if (webViewCookiesFile.exists()) {
                return webViewCookiesFile;
            }
        }
        // Fallback: a database with this name in the app's database directory, returned only if it
        // exists.
        File databaseFile = context.getDatabasePath("webviewCookiesChromium.db");
        if (!databaseFile.exists()) {
            throw new CookieStoreException("Could not locate cookie database.");
        }
        return databaseFile;
    }

    /**
     * Decides for each host key, with one leading dot already removed, whether its cookies are
     * kept; returning false marks the key for purging.
     */
    public interface Filter {
        public boolean isAllowed(String hostKey);
    }
    
    /**
     * Non-static inner class, so each instance is bound to an enclosing CookieStore.
     */
    public class CookieStoreException extends Exception {
        private static final long serialVersionUID = 2067114284287766270L;

        public CookieStoreException(String detailMessage) {
            super(detailMessage);
        }
        
        public CookieStoreException(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }
    
    /**
     * One row of the cookies table as filled in by listCookies; it is also a non-static inner
     * class.
     */
    public class Record {
        public long creation;
        public long expires;
        public long lastAccess;
        public String hostKey;
        public String name;
        public String value;
        public boolean secure;
        public boolean httpOnly;
        
    }
    
    private static class QueryColumnsCookiesIndices {
        public static final int HOST_KEY = 0;
        public static final int NAME = 1;
        public static final int VALUE = 2;
        public static final int EXPIRES_UTC = 3;
        public static final int CREATION_UTC = 4;
        public static final int SECURE = 5;
        public static final int HTTPONLY = 6;
        public static final int LAST_ACCESS_UTC = 7;
    }
}
